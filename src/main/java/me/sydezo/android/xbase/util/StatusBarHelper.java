/*
 * Toggles a status bar view between visible and gone; subclasses create statusBarView before
 * setVisible is used.
 */
package me.sydezo.android.xbase.util;

import android.view.View;

/**
 * A view painted under the status bar.
 */
public class StatusBarHelper {

	protected View statusBarView;

	public void setVisible(boolean visible) {
		statusBarView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

}
