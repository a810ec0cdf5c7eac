// Stand-in for the Umeng share SDK's platform enum (com.umeng.socialize.bean.SHARE_MEDIA), which
// is not served. Only the constants the app uses.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, WEIXIN_FAVORITE, QQ, QZONE, SINA
}
