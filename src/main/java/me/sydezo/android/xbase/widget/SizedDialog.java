/*
 * Builds a dialog in the dialog style whose window is forced to a given width and height, with its
 * content taken from either a layout resource or a ready view. Both constructors end in
 * setContentAndSize, which also keeps taps outside from closing it.
 */
package me.sydezo.android.xbase.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import me.sydezo.android.xbase.R;

/**
 * 能够控制尺寸的Dialog
 */
public class SizedDialog extends Dialog {
    
    public SizedDialog(Context context, int layout, int width, int height) {
        super(context, R.style.dialog);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The cast needs the layout's root to be a RelativeLayout; any other root throws
        // ClassCastException.
        RelativeLayout view = (RelativeLayout) inflater.inflate(layout, null);
        setContentAndSize(view, width, height);
    }
    
    
    public SizedDialog(Context context, View layout, int width, int height) {
        super(context, R.style.dialog);
        setContentAndSize(layout, width, height);
    }
    
    
    public void setContentAndSize(View view, int width, int height) {
        setCanceledOnTouchOutside(false);
        setContentView(view);
        // Size goes into the window attributes after the content is set; the values are pixels or
        // MATCH_PARENT and WRAP_CONTENT.
        WindowManager.LayoutParams attr = getWindow().getAttributes();
        attr.width = width;
        attr.height = height;
        getWindow().setAttributes(attr);
    }
    
}
