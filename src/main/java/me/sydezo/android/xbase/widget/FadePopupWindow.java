package me.sydezo.android.xbase.widget;

import android.animation.ValueAnimator;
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

    private ValueAnimator fade;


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
                // Alpha moves from its current value to the target over 100 ms, one step a frame.
                // A fade still running is stopped so the two do not fight.
                if (fade != null) {
                    fade.cancel();
                }
                fade = ValueAnimator.ofFloat(activity.getWindow().getAttributes().alpha, alpha).setDuration(100);
                fade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                        lp.alpha = (Float) animation.getAnimatedValue();
                        activity.getWindow().setAttributes(lp);
                    }
                });
                fade.start();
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
