// Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent): the served AAR fails
// the JVM's verifier here. Only the calls the app makes; analytics are not recorded.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onPageStart(String page) {
    }

    public static void onPageEnd(String page) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
