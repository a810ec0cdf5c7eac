// Stand-in for the Umeng share SDK's web-page media (com.umeng.socialize.media.UMWeb), which is
// not served. Nothing is sent anywhere, so the parts are taken and not kept.
package com.umeng.socialize.media;

public class UMWeb {

    public UMWeb(String url) {
    }

    public void setTitle(String title) {
    }

    public void setThumb(UMImage thumb) {
    }

    public void setDescription(String description) {
    }
}
