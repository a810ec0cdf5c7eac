// Stand-in for the Alipay SDK (com.alipay.sdk.app.PayTask), which is not served: a payment that
// is not completed ("6001", cancelled) unless a test sets PayTask.resultStatus ("9000" = paid).
// Called members only.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    // Test hook: the resultStatus every payment answers
    public static String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    /**
     * Ignores orderInfo and returns only resultStatus; the SDK's map also holds result and memo.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", resultStatus);
        return result;
    }
}
