package me.sydezo.android.xbase.widget;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Popup with background fade
 */
public class FadePopupWindow extends PopupWindow {

    /**
     * Activity
     */
    private Activity activity;


    /**
     * Constructor
     * @param activity
     * @param contentView
     * @param width
     * @param height
     * @param focusable
     */
    public FadePopupWindow(Activity activity,
                           View contentView,
                           int width, int height,
                           boolean focusable) {
        super (contentView, width, height, focusable);
        this.activity = activity;
        setupWindow();
    }


    /**
     * Setup window
     */
    private void setupWindow() {
        setFocusable (true);
        setOutsideTouchable (true);
        // An empty background lets outside touches and Back dismiss the popup.
        setBackgroundDrawable (new BitmapDrawable());
        setOnDismissListener (new OnDismissListener() {
            @Override
            public void onDismiss() {
                // Returns the activity window to full alpha when the popup closes by any path.
                fadeIn(1);
            }
        });
    }


    /**
     * Set fade in alpha value
     * @param alpha
     */
    public void fadeIn(final float alpha) {
        // Window attributes are changed on the UI thread.
        this.activity.runOnUiThread (new Runnable() {
            @Override
            public void run() {
                float i = 0;
                // Alpha rises in 0.1 steps from 0.1, and the loop stops only once i exceeds alpha.
                // The last value written is therefore about one step above the target: fadeIn(.4f)
                // ends near 0.5.
                while (i <= alpha) {
                    i += .1f;
                    WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                    lp.alpha = i;
                    activity.getWindow().setAttributes(lp);
                    try {
                        Thread.sleep (10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * Override
     * @param parent
     * @param gravity
     * @param x
     * @param y
     */
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation (parent, gravity, x, y);
        // Dims the activity behind the popup once it is shown. The dismiss listener restores it.
        fadeIn(.4f);
    }

    /**
     * Hide
     */
    public void hide() {
        this.dismiss();
    }

}
