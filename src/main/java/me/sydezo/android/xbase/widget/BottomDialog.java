/*
 * Shows a view in a dialog pinned to the bottom of the window with the bottom_dialog style, built
 * from a layout resource or a ready view. Both constructors pass to initDialog. It stores the view
 * as contentView, lets outside touches cancel the dialog, drops the background dim when needDim is
 * false and applies the given width and height.
 */
package me.sydezo.android.xbase.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import me.sydezo.android.xbase.R;

public class BottomDialog extends Dialog {
	
	private View contentView;
	
	public View getContentView() {
		return contentView;
	}
	
	public void setDialogView(View dialogView) {
		this.contentView = dialogView;
	}
	
	public BottomDialog(Context context, int layoutId, boolean needDim, int width, int height) {
		super(context, R.style.bottom_dialog);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With no parent given, the root's own layout_ size attributes are not applied; the window
		// size set in initDialog decides the size instead.
		View view = inflater.inflate(layoutId, null);
		initDialog(view, needDim, width, height);
	}
	
	public BottomDialog(Context context, View dialogView, boolean needDim, int width, int height) {
		super(context, R.style.bottom_dialog);
		initDialog(dialogView, needDim, width, height);
	}
	
	public void initDialog(View dialogView, boolean needDim, int width, int height) {
		
		this.contentView = dialogView;
		
		/**
         * 设置点击外部可以取消
         */
		setCanceledOnTouchOutside(true);
        setContentView(dialogView);
        Window dialogWindow = getWindow();
        
        if (!needDim) {
        	/**
             * 不需要遮罩时去掉背景变暗
             */
            dialogWindow.setDimAmount(0);
        }
        
        // The window attributes are changed and then written back with setAttributes. Width and
        // height may be pixel sizes or the MATCH_PARENT and WRAP_CONTENT constants.
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        
        params.width = width; 
        params.height = height;
        params.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(params);
        
	}

}
