/*
 * Builds a bottom-anchored dialog from an inflated layout that has a title, a content box, and
 * confirm and cancel buttons. init runs in each constructor because setTitle, setContent and the
 * listener setters use the views it looks up. By default, cancel hides the dialog and confirm does
 * nothing until a listener is set.
 */
package me.sydezo.android.xbase.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.sydezo.android.xbase.R;
import me.sydezo.android.xbase.util.AppUtils;

public class ConfirmBottomBoxDialog extends Dialog {

    private LinearLayout box = null;

    private TextView titleView = null;

    private TextView confirmView = null;

    private TextView cancelView = null;

    /**
     * Refers to this dialog once init finishes, so the default cancel handler can hide it.
     */
    private Dialog dialog = null;

    public ConfirmBottomBoxDialog(Context context) {
        super(context, R.style.bottom_dialog);
        this.init(context);
    }

    public ConfirmBottomBoxDialog(Context context, int theme) {
        super(context, theme);
        this.init(context);
    }

    /**
     * Writes into the layout's title view rather than the window title.
     */
    @Override
    public void setTitle(CharSequence title) {
        this.titleView.setText(title);
    }

    public void setContent(View view) {
        box.removeAllViews();
        box.addView(view);
    }

    public void setConfirmListener(View.OnClickListener listener) {
        confirmView.setOnClickListener(listener);
    }

    /**
     * Replaces the default hide-on-cancel handler, so the given listener must hide or dismiss the
     * dialog itself if that is needed.
     */
    public void setCancelListener(View.OnClickListener listener) {
        cancelView.setOnClickListener(listener);
    }

    private void init(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.dialog_confirm_bottom_box, null);
        // A minimum width equal to AppUtils.screenWidth makes the panel span the screen.
        layout.setMinimumWidth(AppUtils.screenWidth);
        box = (LinearLayout) layout.findViewById(R.id.box);
        titleView = (TextView) layout.findViewById(R.id.title);
        confirmView = (TextView) layout.findViewById(R.id.confirm);
        cancelView = (TextView) layout.findViewById(R.id.cancel);
        this.cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.hide();
            }
        });
        Window dialogWindow = this.getWindow();
        // Pins the window to the bottom edge with x 0 and the given y offset, then applies the
        // change through onWindowAttributesChanged.
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0;
        lp.y = -1000;
        lp.gravity = Gravity.BOTTOM;
        this.onWindowAttributesChanged(lp);
        // Touches outside the dialog do not close it.
        this.setCanceledOnTouchOutside(false);
        this.setContentView(layout);
        dialog = this;
    }
}
