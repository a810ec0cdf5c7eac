/*
 * Builds a centered confirm dialog from an inflated layout that has a title, a content box, and
 * confirm and cancel buttons, sized to 85% of the screen width. Each constructor calls init, which
 * looks up the views that setTitle, setContent and the listener setters use. Cancel hides the
 * dialog until setCancelListener replaces that handler.
 */
package me.sydezo.android.xbase.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.sydezo.android.xbase.R;
import me.sydezo.android.xbase.util.AppUtils;

public class ConfirmBoxDialog extends Dialog {

    private TextView titleView = null;

    private LinearLayout box = null;

    private TextView confirmView = null;

    private TextView cancelView = null;

    private Dialog dialog = null;

    public ConfirmBoxDialog(Context context) {
        super(context, R.style.dialog);
        this.init(context);
    }

    public ConfirmBoxDialog(Context context, int theme) {
        super(context, theme);
        this.init(context);
    }

    /**
     * Lets subclasses pass the cancelable flag and a cancel listener to Dialog; init still runs.
     */
    protected ConfirmBoxDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.init(context);
    }

    @Override
    public void setTitle(CharSequence title) {
        this.titleView.setText(title);
    }

    public void setContent(View view) {
        // Clears the box before adding, so each call shows only the latest content view.
        this.box.removeAllViews();
        this.box.addView(view);
    }

    public void setConfirmListener(View.OnClickListener listener) {
        confirmView.setOnClickListener(listener);
    }

    public void setCancelListener(View.OnClickListener listener) {
        // Overrides the default handler that hides the dialog.
        cancelView.setOnClickListener(listener);
    }

    private void init(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.dialog_confirm_box, null);
        this.titleView = (TextView) layout.findViewById(R.id.title);
        this.box = (LinearLayout) layout.findViewById(R.id.box);
        this.confirmView = (TextView) layout.findViewById(R.id.confirm);
        this.cancelView = (TextView) layout.findViewById(R.id.cancel);
        this.cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the dialog field, which is set at the end of init and so is already
                // assigned by the time a click arrives.
                dialog.hide();
            }
        });
        this.setCanceledOnTouchOutside(false);
        this.setContentView(layout);
        this.dialog = this;
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Example: a screenWidth of 1080 gives a window 918 px wide; only the width is changed.
        lp.width = (int) (AppUtils.screenWidth * 0.85);
        // setAttributes applies the new width to the window already created for this dialog.
        dialogWindow.setAttributes(lp);
    }
}
