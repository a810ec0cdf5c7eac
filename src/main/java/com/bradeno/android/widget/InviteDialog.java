/*
 * Lets the user enter an invite code, checks it locally, and sends it to the server to claim a
 * reward. Tapping submit runs submitCode, which validates the code on the calling thread and then
 * posts it from a new background thread. The response returns through resultHandler, which merges
 * the server's user fields into AppConfig.user, applies the VIP state, refreshes the Me screen and
 * hides the dialog. The inviteCode field carries the entered value from submitCode into the
 * background thread.
 */
package com.bradeno.android.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradeno.android.R;
import com.bradeno.android.activity.Me;
import com.bradeno.android.service.MainService;
import com.bradeno.android.util.ApiClient;
import com.bradeno.android.util.AppConfig;

import java.util.HashMap;
import java.util.Map;

import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.android.xbase.util.DeviceInfo;
import me.sydezo.android.xbase.util.ErrorLogger;
import me.sydezo.android.xbase.util.SpanUtils;
import me.sydezo.android.xbase.widget.EditTextWithClear;
import me.sydezo.android.xbase.widget.SizedDialog;

public class InviteDialog extends SizedDialog implements View.OnClickListener {
    private Context context;
    private Activity activity;

    private ImageView closeButton;
    private EditTextWithClear codeInput;
    private Button submitButton;

    /**
     * Written by submitCode before the thread starts, then read by that thread when it builds the
     * request body.
     */
    private String inviteCode;

    public InviteDialog(Activity context, int w, int h) {
        super(context, R.layout.invite_win, w, h);
        this.context = context;
        this.activity = context;

        initViews();
        bindListeners();
    }

    private void initViews() {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) layoutInflater.inflate(R.layout.invite_win, null);
        this.setContentView(layout);

        closeButton = (ImageView) layout.findViewById(R.id.close);
        codeInput = (EditTextWithClear) layout.findViewById(R.id.text);
        submitButton = (Button) layout.findViewById(R.id.submit);
    }

    private void bindListeners() {
        closeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                // Only hides the dialog; nothing here clears the typed code.
                hide();
                break;
            case R.id.submit:
                submitCode();
                break;
        }
    }

    /**
     * The code is lowercased first, so every check sees the normalised value. The checks run in
     * order: not empty, exactly 5 characters, no inviterCode recorded yet, not equal to the user's
     * own selfCode. AppConfig.user must contain selfCode.
     */
    private void submitCode() {
        // Example: "AB12C" becomes "ab12c", which then passes the check for exactly 5 characters.
        inviteCode = codeInput.getText().toString().toLowerCase();
        if (SpanUtils.isEmpty(inviteCode)) {
            AppUtils.showInfoToast(context, "邀请码不能为空");
            return;
        } else if (inviteCode.length() != 5) {
            AppUtils.showInfoToast(context, "邀请码不正确");
            return;
        } else if (!SpanUtils.isEmpty(AppConfig.user.get("inviterCode"))) {
            AppUtils.showInfoToast(context, "你已获取过奖了");
            return;
        } else if (AppConfig.user.get("selfCode").toString().equalsIgnoreCase(inviteCode)) {
            AppUtils.showInfoToast(context, "无法使用自己的邀请码");
            return;
        }

        new Thread() {
            @Override
            public void run() {
                // Starts from the device's base info object and adds the user id and the code, so
                // the server gets device and invite fields in one JSON body.
                JSONObject jsonObject = DeviceInfo.getBaseInfo(context);
                jsonObject.put("id", AppConfig.userId);
                jsonObject.put("inviterCode", inviteCode);

                String json = jsonObject.toJSONString();
                String result = ApiClient.request(context, AppConfig.baseUrl + "/userService/updateInviter", json);

                // The raw response string is wrapped in a map and sent as message 1; all parsing
                // happens on the handler side.
                Map data = new HashMap();
                data.put("result", result);

                Message message = resultHandler.obtainMessage(1, data);
                resultHandler.sendMessage(message);
            }
        }.start();
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the dialog, and handleMessage runs there, where the hide and toast calls are
     * made.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            try {
                Map map = (Map) message.obj;
                Map result = JSON.parseObject(map.get("result").toString());
                // A false from checkResponse ends handling with the dialog still open; if the
                // result string is missing or not JSON, the exception goes to ErrorLogger instead.
                if (!MainService.instance.checkResponse(context, result)) return;
                switch (message.what) {
                    case 1:
                        Map json = (Map) result.get("json");
                        // The merge comes first, so applyVip receives AppConfig.user with the
                        // server's fields.
                        AppConfig.user.putAll(json);
                        MainService.instance.applyVip(AppConfig.user);
                        // Me.instance must exist here; any exception is caught and logged below,
                        // after the user data has already been merged and VIP applied.
                        Me.instance.refreshUserState();

                        hide();
                        AppUtils.showInfoToast(context, "奖励VIP已发放到你的账户");

                        break;
                }
            } catch (Exception ex) {
                ErrorLogger.logException(context, ex);
            }
        }
    };
}
