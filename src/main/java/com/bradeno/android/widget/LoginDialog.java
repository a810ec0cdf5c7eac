/*
 * Offers sign-in through QQ, WeChat or Weibo and registers the returned profile with the app's
 * server. Tapping a platform icon records a display name in platformName and asks UMShareAPI for
 * that platform's user info. authListener.onComplete turns the returned fields into one login map,
 * and loginWithThirdParty posts it as JSON from a background thread. loginHandler then handles the
 * server response on the dialog's thread: it marks the user as logged in, applies the returned
 * user data, hides the dialog and sets the bookshelf refresh flag.
 */
package com.bradeno.android.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.bradeno.android.R;
import com.bradeno.android.activity.Bookshelf;
import com.bradeno.android.service.MainService;
import com.bradeno.android.util.ApiClient;
import com.bradeno.android.util.AppConfig;
import com.bradeno.android.util.ShareManager;

import java.util.HashMap;
import java.util.Map;

import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.android.xbase.util.ErrorLogger;
import me.sydezo.android.xbase.util.PreferenceStore;
import me.sydezo.android.xbase.widget.SizedDialog;

public class LoginDialog extends SizedDialog implements View.OnClickListener {
    private Context context;
    private Activity activity;

    private ImageView closeButton;
    private ImageView qqButton;
    private ImageView weixinButton;
    private ImageView weiboButton;
    /**
     * Display name of the last platform tapped; onError uses it to say which app is missing, so it
     * is set before startAuth is called.
     */
    private String platformName;

    public LoginDialog(Activity context, int w, int h) {
        super(context, R.layout.login_win, w, h);
        this.context = context;
        this.activity = context;

        initViews();
        bindListeners();
    }

    private void initViews() {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) layoutInflater.inflate(R.layout.login_win, null);
        this.setContentView(layout);

        closeButton = (ImageView) layout.findViewById(R.id.close);
        qqButton = (ImageView) layout.findViewById(R.id.qq);
        weixinButton = (ImageView) layout.findViewById(R.id.weixin);
        weiboButton = (ImageView) layout.findViewById(R.id.weibo);
    }

    private void bindListeners() {
        closeButton.setOnClickListener(this);
        qqButton.setOnClickListener(this);
        weixinButton.setOnClickListener(this);
        weiboButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                hide();
                break;
            case R.id.qq:
                platformName = "QQ";
                startAuth(SHARE_MEDIA.QQ);
                break;
            case R.id.weixin:
                platformName = "微信";
                startAuth(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.weibo:
                platformName = "微博";
                startAuth(SHARE_MEDIA.SINA);
                break;
        }
    }

    private void startAuth(SHARE_MEDIA platform) {
        // ShareManager.prepareAuth runs with the activity before the info request, and the info
        // request's results are delivered to authListener.
        ShareManager.prepareAuth(activity);
        UMShareAPI authAPI = UMShareAPI.get(context);
        authAPI.getPlatformInfo(activity, platform, authListener);
    }

    UMAuthListener authListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            // Common fields are filled first from the platform's generic keys; each platform case
            // below then adds its own id keys and may override some common ones.
            Map loginData = new HashMap();
            loginData.put("id", AppConfig.userId);
            loginData.put("from", "1");
            loginData.put("nickname", data.get("name"));
            // The value is "1" only when gender is exactly 男; any other value, including an empty
            // one, gives "2".
            loginData.put("sex", data.get("gender").equals("男") ? "1" : "2");
            loginData.put("icon", data.get("iconurl"));
            loginData.put("countryName", "中国");
            loginData.put("provinceName", data.get("province"));
            loginData.put("cityName", data.get("city"));
            String uid = data.get("uid");
            switch (platform) {
                case QQ:
                    loginData.put("qqId", uid);
                    // qqName and qqIcon copy values already in the map, so they always match
                    // nickname and icon.
                    loginData.put("qqName", loginData.get("nickname"));
                    loginData.put("qqIcon", loginData.get("icon"));
                    break;
                case WEIXIN:
                    loginData.put("weixinId", uid);
                    loginData.put("weixinName", loginData.get("nickname"));
                    loginData.put("weixinIcon", loginData.get("icon"));
                    // Replaces the fixed country name set above with the one WeChat reports.
                    loginData.put("countryName", data.get("country"));
                    break;
                case SINA:
                    // Weibo reports "province city" in a single location field
                    String[] location = data.get("location").split(" ");
                    // Example: "广东 深圳" sets provinceName to 广东 and cityName to 深圳. A single word
                    // sets only provinceName and keeps the generic city. A value of only spaces
                    // splits into an empty array, so both generic values stay.
                    int len = location.length;
                    if (len > 0) {
                        loginData.put("provinceName", location[0]);
                        if (len > 1) {
                            loginData.put("cityName", location[1]);
                        }
                    }
                    // For Weibo, avatar_large replaces the common icon, and the weiboIcon key is
                    // filled from avatar_hd.
                    loginData.put("icon", data.get("avatar_large"));
                    loginData.put("iconBig", data.get("avatar_hd"));
                    loginData.put("weiboId", uid);
                    loginData.put("weiboName", loginData.get("nickname"));
                    loginData.put("weiboIcon", loginData.get("iconBig"));
                    break;
            }
            // The same call is used for all three platforms; only the keys added by each case
            // differ.
            loginWithThirdParty(loginData);
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            // Messages that start with the 2008 error code show a not-installed toast naming the
            // platform; every other error shows a generic login failure toast.
            if (t.getMessage().startsWith("错误码：2008")) {
                AppUtils.showInfoToast(context, "未安装" + platformName);
            } else {
                AppUtils.showInfoToast(context, "登陆失败");
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
        }
    };

    private void loginWithThirdParty(Map data) {
        // Serialised on the calling thread, so the background thread only sends the finished
        // string.
        final String json = JSON.toJSONString(data);
        new Thread() {
            @Override
            public void run() {
                String result = ApiClient.request(context, AppConfig.baseUrl + "/userService/loginBy3Id", json);

                Map map = new HashMap();
                map.put("result", result);

                Message message = loginHandler.obtainMessage(1, map);
                loginHandler.sendMessage(message);
            }
        }.start();
    }

    /**
     * Bound to the looper of the thread that constructs the dialog, as with any Handler made by
     * the no-argument constructor, so the preference write, hide and flag update below run there.
     */
    private Handler loginHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            try {
                Map map = (Map) message.obj;
                Map result = JSON.parseObject(map.get("result").toString());
                // On a rejected response the method returns before isLogin is written, and the
                // dialog stays open; parse errors are logged by the catch block.
                if (!MainService.instance.checkResponse(context, result)) return;
                switch (message.what) {
                    case 1:
                        Map json = (Map) result.get("json");
                        // The flag is stored before applyLogin runs, so it stays set even if
                        // applyLogin throws into the catch below.
                        PreferenceStore.putBoolean("isLogin", true);

                        MainService.instance.applyLogin(json, 7);

                        hide();
                        Bookshelf.needsRefresh = true;
                        break;
                }
            } catch (Exception ex) {
                ErrorLogger.logException(context, ex);
            }
        }
    };
}
