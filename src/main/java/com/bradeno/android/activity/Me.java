/*
 * Fragment for the personal tab. It shows either the logged-in user's icon and nickname or a login
 * prompt, based on PreferenceStore and AppConfig.user. Clicks open other screens, or show the
 * login and invite dialogs owned by Index. The static needsRefresh flag is consumed by
 * refreshIfNeeded, which onResume and Index's tab switch both call.
 */
package com.bradeno.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.bradeno.android.R;

import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.android.xbase.util.BitmapLoader;
import me.sydezo.android.xbase.util.PreferenceStore;
import me.sydezo.android.xbase.util.SpanUtils;
import me.sydezo.android.xbase.activity.MyFragment;
import com.bradeno.android.util.AppConfig;

/**
 * 个人中心
 *
 */
public class Me extends MyFragment implements View.OnClickListener {

    /**
     * Set in onCreate; Index.updateTabChecked uses it to refresh this tab.
     */
    public static Me instance;
    /**
     * When true, the next refreshIfNeeded redraws the user state and clears it.
     */
    public static boolean needsRefresh = false;
    private Context context;
    private View rootView;
    private ImageView headIcon;
    private TextView nicknameText;
    private Button loginButton;
    private Button inviteButton;
    private RelativeLayout inviteLayout;
    private RelativeLayout inviteDetailLayout;
    private RelativeLayout msgLayout;
    private RelativeLayout historyLayout;
    private RelativeLayout feedbackLayout;
    private RelativeLayout settingLayout;

    /**
     * 窗口创建时执行初始化操作
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // The fragment is attached when onCreate runs, so getActivity gives its host here.
        context = getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getName());
        // Page tracking uses the class name; the state is redrawn only if needsRefresh was set.
        this.refreshIfNeeded();
    }

    /**
     * 视图的初始化
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.me, container, false);
        bindViews();
        bindListeners();
        // Runs after bindViews because it writes into those views; each view creation redraws the
        // state unconditionally.
        this.refreshUserState();
        return this.rootView;
    }

    private void bindViews() {
        headIcon = (ImageView) rootView.findViewById(R.id.headIcon);
        nicknameText = (TextView) rootView.findViewById(R.id.nickname);
        loginButton = (Button) rootView.findViewById(R.id.login);
        inviteButton = (Button) rootView.findViewById(R.id.btnInvite);
        inviteLayout = (RelativeLayout) rootView.findViewById(R.id.invite);
        inviteDetailLayout = (RelativeLayout) rootView.findViewById(R.id.inviteDetail);
        msgLayout = (RelativeLayout) rootView.findViewById(R.id.msg);
        historyLayout = (RelativeLayout) rootView.findViewById(R.id.history);
        feedbackLayout = (RelativeLayout) rootView.findViewById(R.id.feedback);
        settingLayout = (RelativeLayout) rootView.findViewById(R.id.setting);
    }

    private void bindListeners() {
        loginButton.setOnClickListener(this);
        inviteButton.setOnClickListener(this);
        inviteLayout.setOnClickListener(this);
        inviteDetailLayout.setOnClickListener(this);
        msgLayout.setOnClickListener(this);
        historyLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // intent stays null for msg, login and btnInvite, which act in place, so the method
        // returns before startActivity.
        Intent intent = null;
        String json = null;
        switch (view.getId()) {
            case R.id.msg:
                AppUtils.showInfoToast(context, "无新消息");
                break;
            case R.id.history:
                intent = new Intent(getActivity(), History.class);
                break;
            case R.id.feedback:
                intent = new Intent(getActivity(), Feedback.class);
                // Feedback is the only screen started with a "json" extra, an empty JSON array.
                json = "[]";
                break;
            case R.id.setting:
                intent = new Intent(getActivity(), Setting.class);
                break;
            case R.id.login:
                // The dialogs are Index's static fields, so Index must have created them first.
                Index.loginDialog.show();
                break;
            case R.id.btnInvite:
                Index.inviteDialog.show();
                break;
            case R.id.invite:
                intent = new Intent(getActivity(), InviteFriend.class);
                break;
            case R.id.inviteDetail:
                intent = new Intent(getActivity(), InviteDetail.class);
                break;
        }
        if (intent == null) {
            return;
        }
        if (json != null) {
            intent.putExtra("json", json);
        }
        startActivity(intent);
    }

    /**
     * 数据刷新
     */
    public void refreshIfNeeded() {
        // The flag is cleared before the redraw so one request causes one refresh.
        if (needsRefresh) {
            needsRefresh = false;
            this.refreshUserState();
        }
    }

    /**
     * 刷新用户状态
     */
    public void refreshUserState() {
        if (PreferenceStore.getBoolean("isLogin", false)) {
            // Logged in: AppConfig.user must hold "icon" and "nickname", or toString throws. The
            // invite button shows only when "inviterCode" is absent.
            BitmapLoader.display(headIcon, AppConfig.user.get("icon").toString());
            nicknameText.setText(AppConfig.user.get("nickname").toString());
            loginButton.setVisibility(View.GONE);
            if (AppConfig.user.get("inviterCode") == null) {
                inviteButton.setVisibility(View.VISIBLE);
            } else {
                inviteButton.setVisibility(View.GONE);
            }
        } else {
            headIcon.setImageResource(R.drawable.user);
            // 2 is the fallback passed to toInt; any value other than 1 shows the second prompt.
            int register = SpanUtils.toInt(AppConfig.user.get("register"), 2);
            if (register == 1) {
                nicknameText.setText("登陆获取更多特权");
            } else {
                nicknameText.setText("登陆后领取7天会员");
            }
            loginButton.setVisibility(View.VISIBLE);
            inviteButton.setVisibility(View.GONE);
        }
    }

}
