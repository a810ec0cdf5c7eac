/*
 * Drives PayDialog through its payment-method flow under Robolectric and checks that an unpaid
 * order ends in the listener's onFailure. The test builds the order params, then clicks the method
 * rows and submit in a fixed order. The first submit only loads the balance and the second tries
 * to pay. The failure map is caught through a one-element array that the anonymous listener writes
 * into. icon() compares the resource each switch image was created from, not its pixels.
 */
package com.bradeno.android.widget;

import android.app.Activity;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.bradeno.android.R;
import com.bradeno.android.TestApp;
import com.bradeno.android.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayDialogTest {

    // Built as VipExplain builds it for the 1-month VIP (12 yuan); the account holds 100 coins (1 yuan).
    @Test
    public void methodsAndAnUnpaidOrderEndInTheFailurePath() {
        TestApp.register();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject params = new JSONObject();
        params.put("type", 1);
        params.put("times", 1);
        params.put("userId", AppConfig.userId);
        params.put("title1", "1个月");
        params.put("detail", "会员服务费详情:1个月");
        params.put("money", 12.0);
        params.put("price", 12.0);
        params.put("productId", "101");
        // A one-element array, because the anonymous listener can only write through an
        // effectively final local; it stays null until onFailure runs.
        final Map[] failed = new Map[1];
        PayDialog dialog = new PayDialog(activity, 900, 800, params, new PayDialog.PayListener() {
            public void onSuccess(Map result) { }
            public void onFailure(Map result) { failed[0] = result; }
        });
        dialog.show();
        assertEquals(R.drawable.switch3_on, icon(dialog, R.id.zfbSwitch));
        dialog.findViewById(R.id.weixinLayout).performClick();
        // Robolectric installs no other apps, so the weixin row only toasts and the zfb switch
        // keeps its state.
        assertEquals("请先安装微信", TestApp.toast());
        dialog.findViewById(R.id.hongbaoLayout).performClick();
        assertEquals(R.drawable.switch3_on, icon(dialog, R.id.zfbSwitch));
        assertEquals(R.drawable.switch4_on, icon(dialog, R.id.hongbaoSwitch));
        // The balance is not shown before the server names it, so the balance method is chosen by the dialog's own call
        dialog.selectPayType(PayDialog.PAY_TYPE_HONGBAO);
        // The first submit fetches the balance; the wait below ends when the hongbaoBalance field
        // shows it.
        dialog.findViewById(R.id.submit).performClick();
        TestApp.waitFor(() -> TestApp.text(dialog, R.id.hongbaoBalance).equals("1.0"));
        assertEquals(R.drawable.switch3_on, icon(dialog, R.id.zfbSwitch));
        assertEquals(100, AppConfig.coin);
        // With 1.0 shown against a 12.0 price, this submit leaves the order unpaid and the
        // listener gets onFailure with the map checked below.
        dialog.findViewById(R.id.submit).performClick();
        TestApp.waitFor(() -> failed[0] != null);
        assertEquals(2, failed[0].get("payType"));
        assertEquals(1, failed[0].get("state"));
    }

    /**
     * Reads the resource id the ImageView's drawable was built from, so a switch's state is
     * compared as a drawable resource.
     */
    static int icon(PayDialog dialog, int id) {
        return shadowOf(((ImageView) dialog.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
