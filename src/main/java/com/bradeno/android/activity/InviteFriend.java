/*
 * Invite screen: it shows the user's invite code in upper case, lets the user copy it to the
 * clipboard, and shares through ShareManager. Every button routes to one onClick that switches on
 * the view id. Three of the buttons only show a toast with fixed text. Activity results go on to
 * UMShareAPI so the share flow can finish.
 */
package com.bradeno.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.socialize.UMShareAPI;
import com.bradeno.android.R;
import com.bradeno.android.util.AppConfig;
import com.bradeno.android.util.ShareManager;

import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.android.xbase.activity.MyActivity;

/**
 * 邀请好友
 */
public class InviteFriend extends MyActivity implements View.OnClickListener {

    private Context context;
    private ImageView backIcon;
    private Button shareButton;
    private Button codeButton;
    private Button linkButton;
    private Button strategyButton;
    private Button copyButton;
    private TextView selfCodeText;

    /**
     * 窗口创建时执行初始化操作
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.init(this);
        setContentView(R.layout.invite_friend);

        context = this;

        bindViews();
        setListeners();
    }

    private void bindViews() {
        backIcon = (ImageView) findViewById(R.id.backIcon);
        selfCodeText = (TextView) findViewById(R.id.selfCode);
        shareButton = (Button) findViewById(R.id.btnShare);
        codeButton = (Button) findViewById(R.id.btnCode);
        linkButton = (Button) findViewById(R.id.btnLink);
        strategyButton = (Button) findViewById(R.id.btnStrategy);
        copyButton = (Button) findViewById(R.id.btnCopy);
        // Requires "selfCode" in AppConfig.user, since a missing entry throws here. It is
        // shown in upper case.
        selfCodeText.setText(AppConfig.user.get("selfCode").toString().toUpperCase());
    }

    /**
     * 绑定事件处理函数
     */
    private void setListeners() {
        // All six views share the single onClick below, so a new view bound here also needs a case
        // there.
        backIcon.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        codeButton.setOnClickListener(this);
        linkButton.setOnClickListener(this);
        strategyButton.setOnClickListener(this);
        copyButton.setOnClickListener(this);
    }

    /**
     * 事件处理函数
     *
     * @param v 事件触发的View
     */
    @Override
    public void onClick(View v) {
        // Ids without a case do nothing.
        switch (v.getId()) {
            case R.id.backIcon:
                finish();
                break;
            case R.id.btnShare:
                ShareManager.share(this);
                break;
            case R.id.btnCopy:
                // Copies the text on screen, which is the upper-cased selfCode and not the stored
                // value as it is.
                AppUtils.copyToClipboard(context, selfCodeText.getText().toString());
                AppUtils.showInfoToast(context, "复制成功");
                break;
            case R.id.btnCode:
                AppUtils.showInfoToast(context, "ShareImage");
                break;
            case R.id.btnLink:
                AppUtils.showInfoToast(context, "link");
                break;
            case R.id.btnStrategy:
                AppUtils.showInfoToast(context, "btnStrategy");
                break;
        }
    }

    /**
     * 第三方授权，回掉
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands results to UMShareAPI so the share started by btnShare can complete its callback.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
