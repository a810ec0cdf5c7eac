/*
 * Drives a coin purchase end to end: the Find tab's coin row opens CoinExplain, the second price
 * button opens a PayDialog, and a paid result raises the balance in CoinExplain, in AppConfig.user
 * and on Find once that tab is shown again.
 */
package com.bradeno.android.activity;

import android.content.Intent;

import com.alipay.sdk.app.PayTask;
import com.bradeno.android.R;
import com.bradeno.android.TestApp;
import com.bradeno.android.util.AppConfig;
import com.bradeno.android.widget.PayDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoinExplainTest {

    @Test
    public void paidCoinsRaiseTheBalanceHereAndOnFind() {
        Index index = FindTest.findTab();
        Find.instance.getView().findViewById(R.id.coin).performClick();
        Intent intent = shadowOf(index).getNextStartedActivity();
        CoinExplain coin = Robolectric.buildActivity(CoinExplain.class, intent).setup().get();
        assertEquals("100", TestApp.text(coin, R.id.leftCoin));
        coin.findViewById(R.id.btnCoin2).performClick();
        PayDialog dialog = (PayDialog) ShadowDialog.getLatestDialog();
        assertEquals("210书币", TestApp.text(dialog, R.id.title1));
        assertEquals("￥2.0", TestApp.text(dialog, R.id.moneyText));
        // PayTask.resultStatus is static and is read when the dialog submits, so it is set before
        // the tap and put back to "6001" in finally, even if the wait fails, so that later tests
        // do not inherit "9000".
        PayTask.resultStatus = "9000";
        try {
            dialog.findViewById(R.id.submit).performClick();
            // The balance changes only after the click returns, so the test polls until
            // AppConfig.coin reaches 100 + 210 = 310.
            TestApp.waitFor(() -> AppConfig.coin == 310);
        } finally {
            PayTask.resultStatus = "6001";
        }
        assertEquals("310", TestApp.text(coin, R.id.leftCoin));
        assertEquals(310, AppConfig.user.get("coin"));
        // Switching to Me and back to Find shows Find again, and idling the main looper lets its
        // refresh run before the label is read.
        index.findViewById(R.id.rbMe).performClick();
        index.findViewById(R.id.rbFind).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("310 个", TestApp.text(Find.instance.getView(), R.id.coinNum));
    }
}
