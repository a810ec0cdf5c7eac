/*
 * Drives ZoomScrollView's onTouch directly with a downward pull over a 300 by 150 head view, then
 * a cancel. It checks that zooming ends at once and that the head is 300 wide again after the
 * looper runs for 500 ms.
 */
package me.sydezo.android.xbase.widget;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ZoomScrollViewTest {

    // a pull that a parent takes over (cancel) ends the zoom and shrinks the head back, as a lifted finger does
    @Test
    public void cancelledPullEndsTheZoom() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ZoomScrollView scroll = new ZoomScrollView(activity);
        LinearLayout content = new LinearLayout(activity);
        View head = new View(activity);
        content.addView(head, new LinearLayout.LayoutParams(300, 150));
        scroll.addView(content);
        scroll.setZoomView(head);
        activity.setContentView(scroll);
        // Runs pending layout so the head has its real size before the touches.
        ShadowLooper.idleMainLooper();
        scroll.onTouch(scroll, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10, 0));
        // The second move is 100 pixels below the first, at y 110 against 10.
        scroll.onTouch(scroll, MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 110, 0));
        scroll.onTouch(scroll, MotionEvent.obtain(0, 20, MotionEvent.ACTION_CANCEL, 10, 110, 0));
        assertFalse(scroll.zooming);
        // Advances the main looper's clock by 500 ms, so a shrink-back animation posted on it can
        // finish.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(300, head.getLayoutParams().width);
    }
}
