// Stand-in for the Umeng share SDK's platform keys (com.umeng.socialize.PlatformConfig), which is
// not served. The keys are taken and not used.
package com.umeng.socialize;

public class PlatformConfig {

    public static void setWeixin(String appId, String appSecret) {
    }

    public static void setQQZone(String appId, String appKey) {
    }

    public static void setSinaWeibo(String appKey, String appSecret, String redirectUrl) {
    }
}
