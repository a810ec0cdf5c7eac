/*
 * Draws LoadingView into a 120 by 120 bitmap with Robolectric's native graphics, so pixels are
 * really painted. The ring's sweepAngle is set to 180 through reflection. It then counts pixels of
 * the ring colour before stop() and transparent pixels after it.
 */
package me.sydezo.android.xbase.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoadingViewTest {

    /**
     * A new ARGB_8888 bitmap starts with every pixel 0, so a pixel the view leaves untouched
     * counts as colour 0.
     */
    static int count(LoadingView view, int color) {
        Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int n = 0;
        for (int x = 0; x < 120; x++)
            for (int y = 0; y < 120; y++)
                if (bitmap.getPixel(x, y) == color) n++;
        return n;
    }

    // built in code it draws the blue ring; stopped while still shown it draws nothing
    @Test
    public void drawsTheBlueRingThenNothingOnceStopped() {
        LoadingView view = new LoadingView(RuntimeEnvironment.getApplication());
        // The view is measured and laid out at exactly the bitmap's size, so what it draws lands
        // inside the bitmap.
        view.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 120, 120);
        ((LoadingView.Ring) ReflectionHelpers.getField(view, "ring")).sweepAngle = 180; // the arc as the animators leave it
        assertTrue(count(view, 0xFF3B99DF) > 20);
        view.stop();
        // All 14400 pixels still at 0 means nothing at all was drawn.
        assertEquals(120 * 120, count(view, 0));
    }
}
