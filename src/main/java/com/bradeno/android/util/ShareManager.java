/*
 * Hooks the app into ShareHelper: init installs the share result callback once, and the other
 * methods pass the activity and the server parameters in AppConfig.param on to ShareHelper.
 */
package com.bradeno.android.util;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

import me.sydezo.android.xbase.util.PreferenceStore;
import me.sydezo.android.xbase.util.ShareHelper;

/**
 * App shares over ShareHelper. The share link, title, description and icon come from the
 * server parameters (AppConfig.param: shareLink, shareTitle, shareDescr, shareIcon).
 */
public class ShareManager {

    public static void init() {
        ShareHelper.shareCallback = new ShareHelper.ShareCallback() {
            @Override
            public void onShareResult(SHARE_MEDIA platform, boolean claimed) {
                // The first share of the day on a platform claims its reward
                if (!claimed) {
                    // Only results with claimed false write 1 under the platform's daily share key
                    // in PreferenceStore; claimed results leave the stored value as it is.
                    PreferenceStore.putInt(ShareHelper.dailyShareKey(platform), 1);
                }
            }
        };
    }

    // Before a third-party login
    public static void prepareAuth(Activity activity) {
        ShareHelper.initSdk(activity);
    }

    // Share with the daily reward popup
    public static void share(Activity activity) {
        ShareHelper.openShareBoard(activity, AppConfig.param);
    }

    // Share with the share board
    public static void showShareBoard(Activity activity) {
        ShareHelper.shareFromMap(activity, AppConfig.param);
    }
}
