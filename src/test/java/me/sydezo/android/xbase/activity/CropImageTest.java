/*
 * Runs the CropImage screen with native graphics on a 300 × 100 image of three 100 px stripes and
 * checks the square it saves. start() sets the static imagePath before building the activity and
 * waits until the zoom view is laid out and holds the image. confirm() clicks confirm, checks the
 * result and decodes the saved jpg by the name it returns, and assertAll samples that square. The
 * tests differ only in what happens between start and confirm: nothing, a drag, or a padding and
 * zoom-view change.
 */
package me.sydezo.android.xbase.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.bradeno.android.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import me.sydezo.android.xbase.R;
import me.sydezo.android.xbase.util.BitmapLoader;
import me.sydezo.android.xbase.widget.ClipImageLayout;
import me.sydezo.android.xbase.widget.ClipImageZoomView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Real pixels: native graphics, whose BitmapFactory.decodeFile needs --add-opens java.base/java.io=ALL-UNNAMED (pom argLine). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageTest {

    /** Starts the crop screen on a 300x100 red|green|blue image, as a caller does: imagePath, then the Intent. */
    static CropImage start() throws Exception {
        // Storage is mounted before the image is written under the external directory.
        SelectImagesTest.device();
        CropImage.imagePath = SelectImagesTest.imageFile("DCIM/Camera/wide.png", 300, 100);
        CropImage screen = Robolectric.buildActivity(CropImage.class).setup().get();
        // The zoom view gets its size and image after setup returns; the tests need both before
        // touching or confirming.
        TestApp.waitFor(() -> zoom(screen).getWidth() > 0 && zoom(screen).getDrawable() != null);
        return screen;
    }

    static ClipImageZoomView zoom(CropImage screen) {
        return ((ClipImageLayout) screen.findViewById(R.id.clipImageLayout)).getZoomImageView();
    }

    /** Confirms and reads back the saved jpg by the name the screen returns. */
    static Bitmap confirm(CropImage screen) {
        screen.findViewById(R.id.confirm).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(CropImage.RESULT_CODE, shadowOf(screen).getResultCode());
        String name = shadowOf(screen).getResultIntent().getStringExtra("json");
        // The name must be 17 digits then .jpg; on a mismatch the message shows the name.
        assertTrue(name, name.matches("\\d{17}\\.jpg"));
        return BitmapLoader.readDiskCache(name, 2);
    }

    static void assertAll(Bitmap bitmap, int color) {
        int side = bitmap.getWidth();
        assertEquals(side, bitmap.getHeight());
        // Samples near the top-left corner, at the centre and near the bottom-right; each channel
        // may differ by up to 39, which absorbs JPEG's lossy colours.
        for (int[] p : new int[][]{{2, 2}, {side / 2, side / 2}, {side - 3, side - 3}}) {
            int px = bitmap.getPixel(p[0], p[1]);
            assertTrue(Integer.toHexString(px), Math.abs(Color.red(px) - Color.red(color)) < 40
                    && Math.abs(Color.green(px) - Color.green(color)) < 40 && Math.abs(Color.blue(px) - Color.blue(color)) < 40);
        }
    }

    // J63: the centred square (the green middle) is saved as a jpg in the app folder, its name comes back
    @Test
    public void savesTheCentredSquareAndReturnsItsName() throws Exception {
        Bitmap saved = confirm(start());
        // The centred 100 × 100 square of the 300 × 100 image is exactly the middle, green stripe.
        assertAll(saved, Color.GREEN);
    }

    // dragging moves the image, but never past its edge: a long drag right leaves the left (red) end in the square
    @Test
    public void dragStopsAtTheImageEdge() throws Exception {
        CropImage screen = start();
        ClipImageZoomView view = zoom(screen);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A 1990 px move is far more than the image can shift right before its left edge reaches
        // the square's; clamped there, the square shows the red stripe.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 2000, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 2000, 10, 0));
        assertAll(confirm(screen), Color.RED);
    }

    // a padding set later narrows the clip square; a new zoom view goes under the border and keeps that padding
    @Test
    public void laterPaddingAndZoomViewShapeTheClip() throws Exception {
        CropImage screen = start();
        ClipImageLayout layout = (ClipImageLayout) screen.findViewById(R.id.clipImageLayout);
        layout.setHorizontalPadding(20);
        // A padding of 20 on each side takes 40 from the square's width.
        assertEquals(zoom(screen).getWidth() - 40, layout.getClippedBitmap().getWidth());
        ClipImageZoomView fresh = new ClipImageZoomView(screen);
        layout.setZoomImageView(fresh);
        assertSame(fresh, layout.getChildAt(0));
        // The replacement is laid out later, so its width is polled before the clip is measured.
        TestApp.waitFor(() -> fresh.getWidth() > 0);
        assertEquals(fresh.getWidth() - 40, layout.getClippedBitmap().getWidth());
    }
}
