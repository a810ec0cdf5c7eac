/*
 * Sends a spend-coins request on a new thread, then switches to the activity's UI thread to update
 * AppConfig.coin and pick one of three callbacks from the server's answer.
 */
package com.bradeno.android.util;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradeno.android.service.MainService;

import java.util.Map;

/**
 * Spends coins through the server. The outcome comes back on the UI thread through CoinCallback.
 */
public class CoinTaskRequest {

    private Activity activity;
    /**
     * Used without a null check, so setCallback must be called before request is started.
     */
    private CoinCallback callback;

    public CoinTaskRequest(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(CoinCallback callback) {
        this.callback = callback;
    }

    // data.coin is the price; the answer's json.coin is the balance
    public void request(final JSONObject data) {
        new Thread() {
            @Override
            public void run() {
                // Runs off the UI thread because ApiClient.request blocks on the network; it
                // returns error JSON instead of throwing, so map is parsed from text in either
                // case.
                final JSONObject map = JSON.parseObject(ApiClient.request(activity, AppConfig.baseUrl + "/userService/spendCoin", data.toJSONString()));
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = MainService.instance.checkResponse(activity, map);
                        JSONObject json = map.getJSONObject("json");
                        // The balance is stored whenever the answer carries a json object, on
                        // success and on failure alike, and before any callback runs, so callbacks
                        // see the new value.
                        if (json != null) {
                            AppConfig.coin = json.getIntValue("coin");
                        }
                        if (success) {
                            callback.onSuccess(map);
                        } else if (json != null) {
                            // Too few coins: the error carries the balance
                            callback.onCoinShortage(map);
                        } else {
                            callback.onError(map);
                        }
                    }
                });
            }
        }.start();
    }

    public interface CoinCallback {
        void onError(Map result);
        void onSuccess(Map result);
        void onCoinShortage(Map result);
    }
}
