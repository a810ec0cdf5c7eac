/*
 * Shows a bottom share sheet where the user picks one of five social platforms, each marked with
 * whether its share reward is claimed or still open. The constructor inflates the layout, then
 * looks up the views, attaches the listeners and applies the claim status, in that order, because
 * the last two use the fields the lookup fills. Showing dims the whole activity window to half
 * alpha, and the dismiss listener sets it back to full. A tap records the chosen platform, closes
 * the sheet and then passes that platform to the registered listener.
 */
package me.sydezo.android.xbase.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.socialize.bean.SHARE_MEDIA;

import me.sydezo.android.xbase.R;
import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.android.xbase.util.ShareHelper;

/**
 * 分享奖励弹窗
 */
public class PrizeSharePopup extends PopupWindow implements View.OnClickListener,
        PopupWindow.OnDismissListener {
    // 视图
    public LinearLayout wechatBox, wxcircleBox, qqBox, qzoneBox, weiboBox;
    public TextView wechatPrize, wxcirclePrize, qqPrize, qzonePrize, weiboPrize;
    /**
     * Window owner whose alpha changes while the sheet shows, and the source of the content root
     * used as the anchor in showPopup.
     */
    private Activity activity;
    /**
     * Both colors are loaded in applyPrizeStatus: gray marks claimed platforms, nav_bt marks open
     * ones.
     */
    private int grayColor; // 灰色
    private int navColor;
    
    /**
     * Starts as WEIXIN and keeps the last pick; a click on a view other than the five boxes leaves
     * it unchanged, so onShare may get WEIXIN or an earlier choice.
     */
    public SHARE_MEDIA selectedMedia = SHARE_MEDIA.WEIXIN;
    private String claimedText = "已领取";
    private String rewardText = "+10 金币";
    
    private OnShareListener shareListener;
    
    
    public PrizeSharePopup(Activity activity) {
        super();
        
        this.activity = activity;
        
        // 构建contentView
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the root's own layout params are not applied; the width
        // and height set below decide the size.
        RelativeLayout layout = (RelativeLayout) inflater.inflate (R.layout.umeng_prize_share, null);
        setContentView(layout);
        
        // 设置尺寸
        setWidth(AppUtils.screenWidth);
        // Spans the screen width kept in AppUtils and is only as tall as its content.
        setHeight (WindowManager.LayoutParams.WRAP_CONTENT);
        
        setFocusable (true);
        setOutsideTouchable (true);
        // A non-null background lets PopupWindow close on outside touches and the back key on
        // older Android versions.
        setBackgroundDrawable(new BitmapDrawable());
        update();
        
        // 绑定视图
        bindViews(layout);
        // 绑定事件
        bindListeners();
        // 应用状态
        applyPrizeStatus(activity);
    }
    
    
    /**
     * 设置回调
     * @param listener
     */
    public void setOnShareListener(OnShareListener listener) {
        // Only one listener is held; a later call replaces it, and null turns the callback off.
        this.shareListener = listener;
    }
    
    
    /**
     * 绑定视图
     * @param layout
     */
    private void bindViews(RelativeLayout layout) {
        // Each id must exist in umeng_prize_share; a missing one leaves its field null, and the
        // listener or status step then throws on it.
        wechatBox = (LinearLayout) layout.findViewById(R.id.wechatBox);
        wxcircleBox = (LinearLayout) layout.findViewById(R.id.wxcircleBox);
        qqBox = (LinearLayout) layout.findViewById(R.id.qqBox);
        qzoneBox = (LinearLayout) layout.findViewById(R.id.qzoneBox);
        weiboBox = (LinearLayout) layout.findViewById(R.id.weiboBox);
        wechatPrize = (TextView) layout.findViewById(R.id.wechatPrize);
        wxcirclePrize = (TextView) layout.findViewById(R.id.wxcirclePrize);
        qqPrize = (TextView) layout.findViewById(R.id.qqPrize);
        qzonePrize = (TextView) layout.findViewById(R.id.qzonePrize);
        weiboPrize = (TextView) layout.findViewById(R.id.weiboPrize);
    }
    
    
    /**
     * 绑定事件
     */
    private void bindListeners() {
        wechatBox.setOnClickListener(this);
        wxcircleBox.setOnClickListener(this);
        qqBox.setOnClickListener(this);
        qzoneBox.setOnClickListener(this);
        weiboBox.setOnClickListener(this);
        // The popup is its own dismiss listener, so the window alpha is restored whatever closes
        // the sheet.
        this.setOnDismissListener(this);
    }
    
    
    /**
     * 应用状态
     * @param context
     */
    private void applyPrizeStatus(Context context) {
        // 颜色
        grayColor = ContextCompat.getColor(context, R.color.gray);
        // Claim status is read from ShareHelper only here, when the popup is built; showing the
        // same instance again does not re-read it.
        navColor = ContextCompat.getColor(context, R.color.nav_bt);

        // 微信
        if (ShareHelper.isRewardClaimed(SHARE_MEDIA.WEIXIN)) {
            // Platforms whose reward is claimed get claimedText in grayColor. The others get
            // rewardText in navColor.
            wechatPrize.setText(claimedText);
            wechatPrize.setTextColor(grayColor);
        } else {
            wechatPrize.setText(rewardText);
            wechatPrize.setTextColor(navColor);
        }
        
        // 微信朋友圈
        if (ShareHelper.isRewardClaimed(SHARE_MEDIA.WEIXIN_CIRCLE)) {
            wxcirclePrize.setText(claimedText);
            wxcirclePrize.setTextColor(grayColor);
        } else {
            wxcirclePrize.setText(rewardText);
            wxcirclePrize.setTextColor(navColor);
        }
        
        // qq
        if (ShareHelper.isRewardClaimed(SHARE_MEDIA.QQ)) {
            qqPrize.setText(claimedText);
            qqPrize.setTextColor(grayColor);
        } else {
            qqPrize.setText(rewardText);
            qqPrize.setTextColor(navColor);
        }
        
        // qqzone
        if (ShareHelper.isRewardClaimed(SHARE_MEDIA.QZONE)) {
            qzonePrize.setText(claimedText);
            qzonePrize.setTextColor(grayColor);
        } else {
            qzonePrize.setText(rewardText);
            qzonePrize.setTextColor(navColor);
        }
        
        // 微博
        if (ShareHelper.isRewardClaimed(SHARE_MEDIA.SINA)) {
            weiboPrize.setText(claimedText);
            weiboPrize.setTextColor(grayColor);
        } else {
            weiboPrize.setText(rewardText);
            weiboPrize.setTextColor(navColor);
        }
    }
    
    
    /**
     * 使窗口非透明
     */
    @Override
    public void onDismiss() {
        setWindowAlpha(1.0f);
    }
    
    
    /**
     * 设置窗口透明度
     * @param alpha
     */
    public void setWindowAlpha (float alpha) {
        // Sets the alpha of the whole activity window at once, with no animation: .5f while shown
        // dims the screen behind the sheet, and 1.0f brings it back.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        activity.getWindow().setAttributes(lp);
    }
    
    
    /**
     * 显示
     * @param parent
     * @param gravity
     * @param x
     * @param y
     */
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // Dimming happens after the popup is on screen; showPopup also comes through this
        // override, so it dims as well.
        setWindowAlpha (.5f);
    }
    
    
    /**
     * 显示弹窗
     */
    public void showPopup() {
        // Anchored on the root view of the activity content at the bottom edge with no offset;
        // together with the screen width, the sheet fills the bottom of the screen.
        showAtLocation(activity.findViewById (android.R.id.content).getRootView(),
                Gravity.BOTTOM, 0, 0);
    }
    
    
    /**
     * 隐藏弹窗
     */
    public void dismissPopup () {
        this.dismiss();
    }
    
    
    /**
     * 响应点击事件，记录所选平台并回调
     * @param v
     */
    @Override
    public void onClick(View v) {
        int vid = v.getId();
        
        if (vid == R.id.wechatBox) {
            selectedMedia = SHARE_MEDIA.WEIXIN;
        } else if (vid == R.id.wxcircleBox) {
            selectedMedia = SHARE_MEDIA.WEIXIN_CIRCLE;
        } else if (vid == R.id.qqBox) {
            selectedMedia = SHARE_MEDIA.QQ;
        } else if (vid == R.id.qzoneBox) {
            selectedMedia = SHARE_MEDIA.QZONE;
        } else if (vid == R.id.weiboBox) {
            selectedMedia = SHARE_MEDIA.SINA;
        }
        
        // Dismissing first means onDismiss has already set the alpha back to 1.0 when the listener
        // starts the share.
        dismissPopup();
        // With no listener set, a tap only closes the sheet.
        if (shareListener != null) {
            shareListener.onShare(selectedMedia);
        }
    }
    
    
    /**
     * 回调接口
     */
    public interface OnShareListener {
        void onShare(SHARE_MEDIA media);
    }
    
}
