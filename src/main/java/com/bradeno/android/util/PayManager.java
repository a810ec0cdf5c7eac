/*
 * Runs order creation on a worker thread, and the server's answer decides the payment path: WeChat
 * hands off and returns without a callback, Alipay blocks here until its flow ends, and every
 * other case goes to answer, which reports on the UI thread. The activity is kept for the SDK
 * calls and for runOnUiThread.
 */
package com.bradeno.android.util;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.bradeno.android.service.MainService;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates an order on the server and pays it by WeChat (payType 1), Alipay (2) or balance (3,
 * paid by the server itself). The outcome comes back on the UI thread through PayCallback.
 */
public class PayManager {

    public IWXAPI wxApi;
    private Activity activity;
    private PayCallback callback;

    public PayManager(Activity activity) {
        this.activity = activity;
        wxApi = WXAPIFactory.createWXAPI(activity, null);
    }

    public void setCallback(PayCallback callback) {
        this.callback = callback;
    }

    public void createOrder(final JSONObject data) {
        new Thread() {
            @Override
            public void run() {
                JSONObject map = JSON.parseObject(ApiClient.request(activity, AppConfig.baseUrl + "/orderService/create", data.toJSONString()));
                JSONObject order = map.getJSONObject("json");
                int payType = data.getIntValue("payType");
                // created is tested before any use of order, since a failed answer may carry no
                // json object and order would then be null.
                boolean created = "success".equals(map.getString("type"));
                if (created && payType == 1) {
                    PayReq req = new PayReq();
                    req.appId = order.getString("appId");
                    req.partnerId = order.getString("partnerId");
                    req.prepayId = order.getString("prepayId");
                    req.packageValue = order.getString("packageValue");
                    req.nonceStr = order.getString("nonceStr");
                    req.timeStamp = order.getString("timeStamp");
                    req.sign = order.getString("sign");
                    // Once sent, WeChat answers the app's WeChat entry activity
                    if (wxApi.sendReq(req)) {
                        // Returning skips answer, so no PayCallback method is called for a WeChat
                        // request that was sent; if sendReq fails, the code falls through and
                        // reaches answer with paid false.
                        return;
                    }
                }
                // Alipay answers resultStatus "9000" when paid
                boolean paid = created && (payType == 3 || (payType == 2
                        && "9000".equals(new PayTask(activity).payV2(order.getString("orderInfo"), true).get("resultStatus"))));
                answer(data, map, order, paid);
            }
        }.start();
    }

    private void answer(final JSONObject data, final JSONObject map, final JSONObject order, final boolean paid) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!MainService.instance.checkResponse(activity, map)) {
                    // A balance payment the balance cannot cover: json.money is the balance
                    if (order != null && order.containsKey("money")) {
                        callback.onBalanceShortage(order);
                    } else {
                        callback.onError(map);
                    }
                } else if (paid) {
                    // The order data with the server's order fields (orderId, price, money)
                    Map result = new HashMap(data);
                    result.putAll(order);
                    callback.onSuccess(result);
                } else {
                    // A server success that was not paid, such as an Alipay flow that did not
                    // finish, reports the order json rather than the whole answer.
                    callback.onError(order);
                }
            }
        });
    }

    public interface PayCallback {
        void onError(Map result);
        void onSuccess(Map result);
        void onBalanceShortage(Map result);
    }
}
