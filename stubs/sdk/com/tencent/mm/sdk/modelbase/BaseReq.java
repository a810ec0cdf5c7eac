// Stand-in for the WeChat Open SDK (com.tencent.mm.sdk.modelbase.BaseReq): base of the requests
// sent with IWXAPI.sendReq. Called members only.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
