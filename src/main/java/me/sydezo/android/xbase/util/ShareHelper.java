/*
 * Shares a web link (link, title, description and icon) through the Umeng social SDK and reports
 * the outcome to the app. Credentials in the static fields are registered by initSdk, which every
 * share path calls first, so they must be assigned before any share starts. showShareBoard and
 * shareFromMap open the SDK's own board, while openShareBoard and openBoardAlt store the
 * parameters and show a PrizeSharePopup whose choice reaches shareWebTo through boardListener.
 * Every share uses shareListener, which shows a toast on favorite, error or cancel, and otherwise
 * passes the platform and a stored claimed flag to shareCallback. All state is static and shared
 * between these calls.
 */
package me.sydezo.android.xbase.util;

import android.app.Activity;
import android.graphics.Color;

import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.ShareBoardConfig;

import java.util.Map;

import me.sydezo.http.DateUtil;
import me.sydezo.android.xbase.widget.PrizeSharePopup;

public class ShareHelper {

    /**
     * Set by every entry point and read by the listeners for toasts. It is cleared after favorite,
     * error and cancel results, but not after other successful results.
     */
    public static Activity currentActivity = null;
    /**
     * Only successful results for platforms other than WEIXIN_FAVORITE reach this callback, and
     * only when it is non-null.
     */
    public static ShareCallback shareCallback = null;

    /**
     * Filled by openShareBoard or openBoardAlt and read later by boardListener when the user picks
     * a platform. It must hold shareLink, shareTitle, shareDescr and shareIcon entries, because
     * each is read with toString.
     */
    private static Map shareParams = null;

    private static UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            // Favorites only get a toast; other platforms report to the callback
            if (platform.name().equals("WEIXIN_FAVORITE")) {
                AppUtils.showInfoToast(currentActivity, "收藏成功");
                currentActivity = null;
            } else {
                // The claimed flag does not come from the SDK result. It is true only when the
                // preference under this platform's key holds 1.
                boolean claimed = isRewardClaimed(platform);
                if (shareCallback != null) {
                    shareCallback.onShareResult(platform, claimed);
                }
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            AppUtils.showInfoToast(currentActivity, "分享失败");
            currentActivity = null;
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            AppUtils.showInfoToast(currentActivity, "分享取消");
            currentActivity = null;
        }

        @Override
        public void onStart(SHARE_MEDIA platform) {
        }
    };

    /**
     * The credentials are read again on each call, so changing the static fields takes effect at
     * the next share.
     */
    public static void initSdk(Activity context) {
        currentActivity = context;
        UMShareAPI.get(currentActivity);
        PlatformConfig.setWeixin(weixinAppId, weixinAppSecret);
        PlatformConfig.setQQZone(qqAppId, qqAppKey);
        PlatformConfig.setSinaWeibo(weiboAppKey, weiboAppSecret, weiboRedirectUrl);
    }

    /**
     * Maps the platform to a fixed name and passes it to DateUtil.formatKey, whose result is the
     * PreferenceStore key for the claimed flag. Platforms outside the five cases, such as
     * WEIXIN_FAVORITE, reach formatKey with a null name.
     */
    public static String dailyShareKey(SHARE_MEDIA platform) {
        String key = null;
        switch (platform) {
            case WEIXIN:
                key = "wechat";
                break;
            case WEIXIN_CIRCLE:
                key = "wxcircle";
                break;
            case QQ:
                key = "qq";
                break;
            case QZONE:
                key = "qzone";
                break;
            case SINA:
                key = "weibo";
                break;
        }
        return DateUtil.formatKey(key);
    }

    // Platforms without their own index fall back to 1
    public static int platformIndex(SHARE_MEDIA platform) {
        // For example, QZONE returns 4 and WEIXIN_FAVORITE returns the starting value 1.
        int index = 1;
        switch (platform) {
            case WEIXIN:
                index = 1;
                break;
            case WEIXIN_CIRCLE:
                index = 2;
                break;
            case QQ:
                index = 3;
                break;
            case QZONE:
                index = 4;
                break;
            case SINA:
                index = 5;
                break;
        }
        return index;
    }

    public static boolean isRewardClaimed(SHARE_MEDIA platform) {
        // The lookup uses whatever key formatKey builds for this platform.
        String key = dailyShareKey(platform);
        // The default 2 means a platform with no stored value counts as not claimed.
        return PreferenceStore.getInt(key, 2) == 1;
    }

    public static void showShareBoard(Activity context, String title, String shareLink, String shareTitle, String shareDescr, String shareIcon) {
        currentActivity = context;
        // initSdk assigns currentActivity again and registers the platform credentials before the
        // ShareAction is built.
        ShareHelper.initSdk(currentActivity);

        ShareBoardConfig config = new ShareBoardConfig();
        config.setShareboardPostion(ShareBoardConfig.SHAREBOARD_POSITION_BOTTOM);
        config.setTitleText(title);
        config.setTitleTextColor(Color.RED);

        config.setTitleVisibility(true);
        // The board has no cancel button, so closing it without choosing a platform does not go
        // through the listener.
        config.setCancelButtonVisibility(false);
        config.setMenuItemBackgroundShape(ShareBoardConfig.BG_SHAPE_NONE);

        UMWeb umWeb = new UMWeb(shareLink);
        umWeb.setTitle(shareTitle);
        // The thumbnail is built from shareIcon through UMImage with the current activity.
        umWeb.setThumb(new UMImage(currentActivity, shareIcon));
        umWeb.setDescription(shareDescr);

        ShareAction action = new ShareAction(currentActivity);
        action.withMedia(umWeb);
        // The board shows these six targets in this order. A WEIXIN_FAVORITE result only shows a
        // toast and never reaches shareCallback.
        action.setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA, SHARE_MEDIA.WEIXIN_FAVORITE);
        action.setCallback(shareListener);
        action.open(config);
    }

    /**
     * Skips any board and shares straight to the given platform. boardListener uses this after the
     * popup choice.
     */
    public static void shareWebTo(Activity context, String shareLink, String shareTitle, String shareDescr, String shareIcon, SHARE_MEDIA platform) {
        currentActivity = context;
        ShareHelper.initSdk(currentActivity);

        UMWeb umWeb = new UMWeb(shareLink);
        umWeb.setTitle(shareTitle);
        umWeb.setThumb(new UMImage(currentActivity, shareIcon));
        umWeb.setDescription(shareDescr);

        ShareAction action = new ShareAction(currentActivity);
        action.withMedia(umWeb);
        action.setPlatform(platform);
        action.setCallback(shareListener);
        action.share();
    }

    public static void shareFromMap(Activity context, Map params) {
        currentActivity = context;
        // Each of the four keys is read with toString, so a missing entry throws
        // NullPointerException before the board opens.
        showShareBoard(currentActivity, "分享朋友一起玩吧!", params.get("shareLink").toString(), params.get("shareTitle").toString(), params.get("shareDescr").toString(), params.get("shareIcon").toString());
    }

    /**
     * Sharing does not happen here. The parameters are kept in shareParams until the popup reports
     * a platform through boardListener.
     */
    public static void openShareBoard(Activity context, Map params) {
        currentActivity = context;
        shareParams = params;
        PrizeSharePopup popup = new PrizeSharePopup(currentActivity);
        popup.setOnShareListener(boardListener);
        popup.showPopup();
    }

    /**
     * Does the same steps as openShareBoard.
     */
    public static void openBoardAlt(Activity context, Map params) {
        currentActivity = context;
        shareParams = params;
        PrizeSharePopup popup = new PrizeSharePopup(currentActivity);
        popup.setOnShareListener(boardListener);
        popup.showPopup();
    }

    /**
     * Read by initSdk and null until the app assigns them.
     */
    public static String weixinAppId = null;
    public static String weixinAppSecret = null;
    public static String qqAppId = null;
    public static String qqAppKey = null;
    public static String weiboAppKey = null;
    public static String weiboAppSecret = null;
    public static String weiboRedirectUrl = null;

    private static PrizeSharePopup.OnShareListener boardListener = new PrizeSharePopup.OnShareListener() {
        @Override
        public void onShare(SHARE_MEDIA media) {
            // Uses the activity and parameters stored by the last openShareBoard or openBoardAlt
            // call.
            shareWebTo(currentActivity, shareParams.get("shareLink").toString(), shareParams.get("shareTitle").toString(), shareParams.get("shareDescr").toString(), shareParams.get("shareIcon").toString(), media);
        }
    };

    /**
     * The claimed value comes from isRewardClaimed, not from the SDK result.
     */
    public interface ShareCallback {

        void onShareResult(SHARE_MEDIA platform, boolean claimed);

    }

}
