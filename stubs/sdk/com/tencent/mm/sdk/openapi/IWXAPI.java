// Stand-in for the WeChat Open SDK (old package com.tencent.mm.sdk.openapi.IWXAPI), which is not
// served. Called members only.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean isWXAppInstalled();

    int getWXAppSupportAPI();

    boolean sendReq(BaseReq req);
}
