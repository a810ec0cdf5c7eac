/*
 * Shows a message dialog built from the dialog_msg layout, with an optional title, a message and
 * one confirm button. Each constructor inflates the layout and sizes the window through initView,
 * so the setters work right after construction. By default the confirm button only hides the
 * dialog; setConfirmListener replaces that.
 */
package me.sydezo.android.xbase.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.sydezo.android.xbase.R;
import me.sydezo.android.xbase.util.AppUtils;

/**
 * 消息提示 Dialog.
 *
 */
public class MsgDialog extends Dialog {
    private TextView titleView = null;
    private TextView messageView = null;
    private TextView confirmButton = null;
    private Dialog dialog = null;

    public MsgDialog(Context context) {
        super(context, R.style.dialog);
        initView(context);
    }

    public MsgDialog(Context context, int themeResId) {
        super(context, themeResId);
        initView(context);
    }

    protected MsgDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView(context);
    }

    /**
     * Also shows the title, which lowers the message's minimum height to 70dp.
     */
    @Override
    public void setTitle(final CharSequence title) {
        setTitleVisible(true);
        titleView.setText(title);
    }
    
    /**
     * CENTER_VERTICAL is always kept: passing Gravity.LEFT gives text that is left-aligned and
     * centred vertically.
     */
    public void setMessageGravity(int gravity) {
        int g = Gravity.CENTER_VERTICAL;
        g |= gravity;
        messageView.setGravity(g);
    }

    public void setConfirmText(final CharSequence text) {
        confirmButton.setText(text);
    }

    /**
     * The message's minimum height trades off against the title: 70dp with it, 100dp without.
     */
    public void setTitleVisible(boolean visible) {
        if (visible) {
            titleView.setVisibility(View.VISIBLE);
            messageView.setMinHeight(AppUtils.dpToPx(70));
        }
        else {
            titleView.setVisibility(View.GONE);
            messageView.setMinHeight(AppUtils.dpToPx(100));
        }
    }

    public void setMessageText(final CharSequence text) {
        messageView.setText(text);
    }

    /**
     * Replaces the default listener that hides the dialog, so the new listener must close the
     * dialog itself if that is wanted.
     */
    public void setConfirmListener(View.OnClickListener listener) {
        confirmButton.setOnClickListener(listener);
    }

    private void initView(final Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_msg, null);
        titleView = (TextView) layout.findViewById(R.id.title);
        messageView = (TextView) layout.findViewById(R.id.msg);
        confirmButton = (TextView) layout.findViewById(R.id.confirm);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide keeps the dialog so that it can be shown again, unlike dismiss.
                dialog.hide();
            }
        });

        // Touching outside the window does not close it.
        this.setCanceledOnTouchOutside(false);
        setContentView(layout);
        dialog = this;

        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        // 85 percent of AppUtils.screenWidth; on a 1080 px screen that is 918 px.
        wl.width = (int) (AppUtils.screenWidth * 0.85);
        getWindow().setAttributes(wl);
    }
}
