/*
 * Builds the tint view in the constructor and adds it to the window's decor view; the methods then
 * show, hide or colour that one view.
 */
package me.sydezo.android.xbase.util;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * KitKat translucent status bar: a coloured view of the status bar's height on top of the decor
 * view, hidden until enabled.
 */
public class StatusBarTintHelper extends StatusBarHelper {

	public StatusBarTintHelper(Activity activity) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.statusBarHeight, Gravity.TOP);
		statusBarView = new View(activity);
		statusBarView.setLayoutParams(params);
		statusBarView.setVisibility(View.GONE);
		((ViewGroup) activity.getWindow().getDecorView()).addView(statusBarView);
	}

	public void setStatusBarTintEnabled(boolean enabled) {
		setVisible(enabled);
	}

	public void setStatusBarTintResource(int res) {
		statusBarView.setBackgroundResource(res);
	}

}
