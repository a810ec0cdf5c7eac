/*
 * Launch screen: onCreate checks the app signature and then whether a proxy is set, finishing if
 * either check fails. On the first window-focus change it checks storage permission, first with a
 * popup and then with the system request. If that is denied, a dialog leads to app settings. Once
 * permission is held, checkLoginState has MainService register or log in, and the result comes
 * back through RequestListener; success opens Index. resumedFromSettings makes onResume check
 * again after a visit to settings.
 */
package com.bradeno.android.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;
import com.bradeno.android.R;
import com.bradeno.android.service.MainService;

import me.sydezo.android.xbase.util.DeviceInfo;
import me.sydezo.android.xbase.util.PreferenceStore;
import me.sydezo.android.xbase.util.SignatureUtils;
import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.android.xbase.activity.MyActivity;
import me.sydezo.android.xbase.widget.MsgDialog;
import me.sydezo.android.xbase.widget.SizedDialog;

/**
 * 启动界面
 */
public class Main extends MyActivity implements View.OnClickListener, MainService.RequestListener {

    /**
     * Static reference used by onWindowFocusChanged when initialising AppUtils.
     */
    private static Main instance;
    private Context context;
    private SizedDialog permissionPopup;
    private MsgDialog permissionDialog;
    /**
     * Makes the permission flow start once, on the first focus change, rather than every time
     * focus returns, for example after a dialog closes.
     */
    private boolean focusHandled;
    /**
     * Set just before the user is sent to app settings; onResume clears it and checks again.
     */
    private boolean resumedFromSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setTheme(R.style.empty);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        instance = this;
        context = this;
        // Registered before any request can start; both result callbacks clear it again.
        MainService.requestListener = this;

        // The proxy check runs only when the signature check passes; a failure in either one
        // finishes the screen.
        if(!SignatureUtils.checkSignature(this,"14486d479d06d0984db33f50a80921db")){
            finish();
        }else if (DeviceInfo.isProxySet(context)) {
            AppUtils.showErrorToast(context, "禁止使用代理");
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        if (this.resumedFromSettings) {
            this.resumedFromSettings = false;
            this.checkStoragePermission();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!focusHandled) {
            focusHandled = true;
            // AppUtils is initialised before checkStoragePermission, whose popup is sized from
            // AppUtils.screenWidth.
            AppUtils.init(instance);
            checkStoragePermission();
        }
    }

    public void checkStoragePermission() {
        boolean hasStoragePermission = DeviceInfo.isPermissionGranted(this, "android:write_external_storage", "android.permission.WRITE_EXTERNAL_STORAGE");

        if (hasStoragePermission) {
            this.checkLoginState();
        } else {
            this.showPermissionPopup();
        }
    }

    /**
     * 显示申请文件权限弹层
     */
    private void showPermissionPopup() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout popupView = (RelativeLayout) inflater.inflate(R.layout.main_win, null);
        Button open = (Button) popupView.findViewById(R.id.open);

        open.setOnClickListener(this);
        // 80% of screen width with wrapped height: a 1080 px screen gives an 864 px wide popup.
        permissionPopup = new SizedDialog(this, popupView, (int) (AppUtils.screenWidth * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
        permissionPopup.show();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.open:
                this.permissionPopup.dismiss();
                // Request code 1 is the case that onRequestPermissionsResult handles.
                DeviceInfo.requestPermission(this, "android:write_external_storage", "android.permission.WRITE_EXTERNAL_STORAGE", 1);
                break;

            case R.id.confirm:
                // The dialog is hidden rather than dismissed so it can be shown again. The flag is
                // set before leaving, so onResume checks again on return.
                this.permissionDialog.hide();
                this.resumedFromSettings = true;
                String pkgName = this.getPackageName();
                DeviceInfo.openAppSettings(this, pkgName);
                break;
        }
    }

    public void showPermissionDeniedDialog() {
        // Built lazily once and reused on later denials.
        if (this.permissionDialog == null) {
            this.permissionDialog = new MsgDialog(this);
            this.permissionDialog.setMessageText("手机储存权限被禁用\n请到应用信息->>权限管理中开启");
            this.permissionDialog.setConfirmText("开启权限");
            this.permissionDialog.setConfirmListener(this);
        }

        this.permissionDialog.show();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1:
                // An empty result array leaves the screen as it is, with neither login nor dialog.
                if (grantResults.length == 0) break;
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.checkLoginState();
                } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    this.showPermissionDeniedDialog();
                }
                break;
        }
    }

    /**
     * An empty stored id leads to registration; an id without a password finishes the screen; an
     * id with a password leads to autoLogin.
     */
    public void checkLoginState() {
        // 检查 ID 及 password
        String id = PreferenceStore.getString("id", "");
        String password = PreferenceStore.getString("password", "");

        if (id.equals("")) {
            // 注册账户
            MainService.instance.register(context);

        } else if (id.equals("") || password.equals("")) {
            finish();
        } else {
            // 登录账户
            MainService.instance.autoLogin(context);
        }

    }

    @Override
    public void onRequestSuccess() {
        // Clearing the static listener keeps MainService from calling back into a finished screen.
        // Index is started before finish, so back does not return here.
        MainService.requestListener = null;
        AppUtils.startActivity(this, Index.class);
        finish();
    }

    @Override
    public void onRequestFailed() {
        MainService.requestListener = null;
        finish();
    }

}
