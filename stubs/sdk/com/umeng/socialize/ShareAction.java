// Stand-in for the Umeng share SDK's share request (com.umeng.socialize.ShareAction), which is not
// served. share() answers like UMShareAPI: the not-installed error unless a test marked the
// platform installed (UMShareAPI.profiles), then success, or a cancel when a test sets
// UMShareAPI.cancel. The SDK's own share board is not drawn: open() shares to the platform a test
// set in UMShareAPI.boardChoice, and otherwise does nothing.
package com.umeng.socialize;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.ShareBoardConfig;

public class ShareAction {

    private SHARE_MEDIA platform;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
    }

    public ShareAction withMedia(UMWeb web) {
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... platforms) {
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public void open(ShareBoardConfig config) {
        if (UMShareAPI.boardChoice != null) {
            setPlatform(UMShareAPI.boardChoice).share();
        }
    }

    public void share() {
        // Without a callback this stub does nothing at all, whereas the SDK still hands the share
        // to the platform app.
        if (listener == null) {
            return;
        }
        listener.onStart(platform);
        if (UMShareAPI.profiles.containsKey(platform)) {
            if (UMShareAPI.cancel) {
                listener.onCancel(platform);
            } else {
                listener.onResult(platform);
            }
        } else {
            listener.onError(platform, new Throwable(UMShareAPI.NOT_INSTALLED));
        }
    }
}
