/*
 * Shows a fragment with the user's VIP status and coin count, plus rows that open the VIP and coin
 * explanation screens, share the app or invite friends. The status comes from AppConfig and is
 * redrawn when the view is created. It is also redrawn on resume when another screen has set
 * refreshOnResume. The static instance gives other code a handle to the live fragment.
 */
package com.bradeno.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.bradeno.android.R;
import com.bradeno.android.util.AppConfig;
import com.bradeno.android.util.ShareManager;

import me.sydezo.android.xbase.activity.MyFragment;
import me.sydezo.android.xbase.util.AppUtils;

public class Find extends MyFragment implements View.OnClickListener {

    /**
     * Set in onCreate to the newest fragment, so other code can reach it and call checkRefresh or
     * refreshVipInfo.
     */
    public static Find instance;
    private Context context;
    private View rootView;
    private RelativeLayout vipLayout;
    private RelativeLayout coinLayout;
    private RelativeLayout shareLayout;
    private RelativeLayout inviteLayout;
    private TextView vipStateText;
    private TextView coinNumText;
    /**
     * Other screens set this after changing VIP or coin data. checkRefresh clears it and redraws
     * once on the next resume.
     */
    public static boolean refreshOnResume;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        context = getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        //友盟
        MobclickAgent.onPageStart(getClass().getName());
        checkRefresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                   @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.find, container, false);
        initViews();
        setListeners();
        // Each time the view is created, the labels are drawn and the expiry toast may be shown
        // again.
        refreshVipInfo();
        showExpireNotice();
        return rootView;
    }

    private void initViews() {
        vipLayout = (RelativeLayout) rootView.findViewById(R.id.vip);
        coinLayout = (RelativeLayout) rootView.findViewById(R.id.coin);
        shareLayout = (RelativeLayout) rootView.findViewById(R.id.share);
        inviteLayout = (RelativeLayout) rootView.findViewById(R.id.invite);
        vipStateText = (TextView) rootView.findViewById(R.id.vipState);
        coinNumText = (TextView) rootView.findViewById(R.id.coinNum);
    }

    private void setListeners() {
        vipLayout.setOnClickListener(this);
        coinLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        inviteLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Class<?> cls = null;
        switch (v.getId()) {
            case R.id.vip:
                cls = VipExplain.class;
                break;
            case R.id.coin:
                cls = CoinExplain.class;
                break;
            case R.id.share:
                // Sharing opens no screen, so cls stays null and no activity is started.
                ShareManager.share(getActivity());
                break;
            case R.id.invite:
                cls = InviteFriend.class;
                break;
        }
        if (cls != null) {
            Intent intent = new Intent(getActivity(), cls);
            startActivity(intent);
        }
    }

    /**
     * The flag is cleared before redrawing, so one request causes one refresh.
     */
    public void checkRefresh() {
        if (refreshOnResume) {
            refreshOnResume = false;
            refreshVipInfo();
        }
    }

    /**
     * Needs onCreateView to have run, because it writes to the views found there.
     */
    public void refreshVipInfo() {
        // vipEndDate is used as a count of days. The order decides the label: 1 to 3 days always
        // shows the expiry warning, even for level 2. With 10 days and level 1 the label reads
        // vipMonths followed by "个月(10天)". Zero or less shows nothing.
        if (AppConfig.vipEndDate > 0 && AppConfig.vipEndDate <= 3) {
            vipStateText.setText(AppConfig.vipEndDate + "天后过期");
        } else if (AppConfig.vipLevel == 2) {
            vipStateText.setText("体验会员(" + AppConfig.vipEndDate + "天)");
        } else if (AppConfig.vipEndDate > 3) {
            vipStateText.setText(AppConfig.vipMonths + "个月(" + AppConfig.vipEndDate + "天)");
        } else {
            vipStateText.setText("");
        }
        coinNumText.setText(AppConfig.coin + " 个");
    }

    private void showExpireNotice() {
        // Uses the same 1 to 3 day window as the first label branch.
        if (AppConfig.vipEndDate > 0 && AppConfig.vipEndDate <= 3) {
            AppUtils.showWarningToast(context, "你的VIP服务" + AppConfig.vipEndDate + "天后即将过期");
        }
    }
}
