/*
 * A confirmation dialog with a title, a message, and confirm and cancel buttons, all inflated from
 * one layout. Each constructor calls the base Dialog constructor first and then initViews, which
 * needs the window that the base class creates. Callers then fill in the text and listeners
 * through the setters. The cancel button hides the dialog by default, and setCancelListener
 * replaces that behaviour.
 */
package me.sydezo.android.xbase.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import me.sydezo.android.xbase.R;
import me.sydezo.android.xbase.util.AppUtils;

public class ConfirmMsgDialog extends Dialog {

    private TextView titleView = null;
    private TextView msgView = null;
    private TextView confirmView = null;
    private TextView cancelView = null;
    /**
     * Set to this at the end of initViews and read by the default cancel click handler.
     */
    private Dialog dialog = null;

    public ConfirmMsgDialog(Context context) {
        super(context, R.style.dialog);
        initViews(context);
    }

    public ConfirmMsgDialog(Context context, int theme) {
        super(context, theme);
        initViews(context);
    }

    protected ConfirmMsgDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initViews(context);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Setting a title always makes the title visible, which also drops the message minimum
        // height to 70 dp.
        setTitleShown(true);
        titleView.setText(title);
    }

    /**
     * The message minimum height is 70 dp when the title is shown and 100 dp when it is hidden.
     */
    public void setTitleShown(boolean shown) {
        if (shown) {
            titleView.setVisibility(View.VISIBLE);
            msgView.setMinHeight(AppUtils.dpToPx(70.0f));
        } else {
            titleView.setVisibility(View.GONE);
            msgView.setMinHeight(AppUtils.dpToPx(100.0f));
        }
    }

    public void setConfirmText(CharSequence text) {
        confirmView.setText(text);
    }

    public void setCancelText(CharSequence text) {
        cancelView.setText(text);
    }

    public void setMessage(CharSequence msg) {
        msgView.setText(msg);
    }

    public void setMessageGravity(int gravity) {
        // CENTER_VERTICAL is always OR'd in, so callers only choose the horizontal placement; for
        // example, Gravity.LEFT gives left-aligned, vertically centred text.
        msgView.setGravity(gravity | Gravity.CENTER_VERTICAL);
    }

    /**
     * initViews installs no confirm listener, so this is the only place one is set.
     */
    public void setConfirmListener(View.OnClickListener listener) {
        confirmView.setOnClickListener(listener);
    }

    /**
     * This replaces the default listener that hides the dialog, so the new listener must hide or
     * dismiss the dialog itself if it should close.
     */
    public void setCancelListener(View.OnClickListener listener) {
        cancelView.setOnClickListener(listener);
    }

    private void initViews(Context context) {
        // The layout is inflated with no parent and then passed to setContentView below.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_confirm_msg, null);
        titleView = (TextView) layout.findViewById(R.id.title);
        msgView = (TextView) layout.findViewById(R.id.msg);
        confirmView = (TextView) layout.findViewById(R.id.confirm);
        cancelView = (TextView) layout.findViewById(R.id.cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.hide();
            }
        });
        // Touching outside the dialog does not cancel it, so the buttons are the intended way out.
        setCanceledOnTouchOutside(false);
        setContentView(layout);
        dialog = this;

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // The window width is 85% of AppUtils.screenWidth; for example, 1080 px becomes 918 px.
        layoutParams.width = (int) (AppUtils.screenWidth * 0.85);
        getWindow().setAttributes(layoutParams);
    }
}
