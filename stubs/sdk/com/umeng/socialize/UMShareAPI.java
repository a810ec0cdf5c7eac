// Stand-in for the Umeng share SDK's entry point (com.umeng.socialize.UMShareAPI), which is not
// served. It answers as a device where QQ, WeChat and Weibo are not installed: sign-in and share
// report the SDK's not-installed error to the listener. A test marks a platform installed by
// putting its profile into `profiles`; sign-in then delivers that profile and a share succeeds,
// or is cancelled when a test sets `cancel`. The board shares to the platform a test sets in
// `boardChoice`.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {

    /** The SDK's message for a platform app that is not installed. */
    public static final String NOT_INSTALLED = "错误码：2008 错误信息：没有安装应用";

    /** Test hook: the installed platforms and the profile each one returns on sign-in. */
    public static final Map<SHARE_MEDIA, Map<String, String>> profiles = new HashMap<>();

    /** Test hooks: the platform a user taps on the share board (none: the board is left alone),
     *  and a user who leaves the platform's app without sharing. */
    public static SHARE_MEDIA boardChoice;
    public static boolean cancel;

    private static final UMShareAPI instance = new UMShareAPI();

    public static UMShareAPI get(Context context) {
        return instance;
    }

    /**
     * Does nothing here. In the SDK it hands the platform app's result back so that pending
     * sign-in and share callbacks fire; this stub has already called them.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onStart(platform);
        // 2 is the SDK's ACTION_GET_PROFILE.
        if (profiles.containsKey(platform)) {
            listener.onComplete(platform, 2, profiles.get(platform));
        } else {
            listener.onError(platform, 2, new Throwable(NOT_INSTALLED));
        }
    }
}
