/*
 * Shows a reward screen with back, share and donate actions, and takes a fixed donation through a
 * PayDialog. onCreate builds one dialog from a shared params object. A donate click fills that
 * same object with the donation fields, rebinds the dialog and shows it. The activity is the
 * dialog's PayListener: a successful payment hides the dialog and shows a toast, while a failure
 * does nothing.
 */
package com.bradeno.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.bradeno.android.R;
import com.bradeno.android.util.AppConfig;
import com.bradeno.android.util.ShareManager;
import com.bradeno.android.widget.PayDialog;

import java.util.Map;

import me.sydezo.android.xbase.activity.MyActivity;
import me.sydezo.android.xbase.util.AppUtils;

public class Award extends MyActivity implements View.OnClickListener, PayDialog.PayListener {

    private Context context;
    private ImageView shareIcon;
    private ImageView backIcon;
    private PayDialog payDialog;
    /**
     * One JSONObject for the activity's whole life: initPayDialog passes this reference to
     * PayDialog, and showDonateDialog later adds keys to it before rebinding.
     */
    private JSONObject params = new JSONObject();

    //---------------------------------------------------------- 创建
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.tintStatusBar(this);
        setContentView(R.layout.award);
        context = this;

        initViews();
        initListeners();
        // Runs in onCreate, before any click can be handled, so showDonateDialog finds payDialog
        // already built.
        initPayDialog();
    }

    private void initViews() {
        backIcon = (ImageView) findViewById(R.id.backIcon);
        shareIcon = (ImageView) findViewById(R.id.share);
    }

    private void initListeners() {
        backIcon.setOnClickListener(this);
        shareIcon.setOnClickListener(this);
        findViewById(R.id.donate).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backIcon:
                this.finish();
                break;
            case R.id.share:
                ShareManager.showShareBoard(this);
                break;
            case R.id.donate:
                showDonateDialog();
                break;
        }
    }


    private void initPayDialog() {
        params.put("type", 2);
        params.put("times", 1);
        params.put("money", 10);
        params.put("userId", AppConfig.userId);
        // Width and height are both 90% of the screen width, truncated by the cast; on a
        // 1080-pixel-wide screen the dialog is 972 by 972.
        payDialog = new PayDialog(this,
                (int) (AppUtils.screenWidth*0.9),
                (int) (AppUtils.screenWidth*0.9),
                params, this);
    }

    private void showDonateDialog() {
        params.put("title1", "打赏我们");
        params.put("name", "打赏5元");
        params.put("detail", "打赏5元");
        // Replaces the integer 10 put in initPayDialog with 5.0, so from the first donate click
        // on, the money key holds 5.0.
        params.put("money", 5d);
        params.put("price", 5d);
        params.put("productId", 0);
        params.put("btnText", "确认打赏");
        payDialog.bindData();
        payDialog.getWindow().setBackgroundDrawableResource(R.drawable.coin_pay_bg);
        payDialog.show();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }



    @Override
    public void onSuccess(Map result) {
        payDialog.hide();
        AppUtils.showInfoToast(context, "打赏成功");
    }

    @Override
    public void onFailure(Map result) {

    }

}
