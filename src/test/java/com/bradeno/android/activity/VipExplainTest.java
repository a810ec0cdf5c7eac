/*
 * Follows a VIP purchase from the Find tab through VipExplain and PayDialog, then back to Find.
 * PayTask.resultStatus is a static that decides the payment outcome: it is set to "9000" for the
 * purchase and reset in a finally, so other tests keep the other status.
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VipExplainTest {

    // An experience member (10 days) buys 3 months: the days add up, the end date follows, Find shows it.
    @Test
    public void paidVipAddsMonthsToTheEndDateAndRefreshesFind() throws Exception {
        Index index = FindTest.findTab();
        // Starts from an experience membership of 10 days, as the later sum depends on it.
        FindTest.applyVip(2, 10);
        Find.instance.getView().findViewById(R.id.vip).performClick();
        Intent intent = shadowOf(index).getNextStartedActivity();
        VipExplain vip = Robolectric.buildActivity(VipExplain.class, intent).setup().get();
        vip.findViewById(R.id.btnVip3).performClick();
        PayDialog dialog = (PayDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("3个月", TestApp.text(dialog, R.id.title1));
        // The 3-month button opens the dialog at 30.0.
        assertEquals("￥30.0", TestApp.text(dialog, R.id.moneyText));
        PayTask.resultStatus = "9000";
        try {
            dialog.findViewById(R.id.submit).performClick();
            // A finished payment raises vipLevel to 4, and the wait covers the asynchronous server
            // round trip.
            TestApp.waitFor(() -> AppConfig.vipLevel == 4);
        } finally {
            PayTask.resultStatus = "6001";
        }
        assertFalse(dialog.isShowing());
        assertEquals(3, AppConfig.vipMonths);
        // The 10 days already held plus 90 for three months give 100.
        assertEquals(100, AppConfig.vipEndDate);
        long end = (Long) AppConfig.user.get("vipEdate");
        // The end date is about now plus 100 × 86400000 ms, with 60000 ms allowed for the time the
        // test takes.
        assertEquals(System.currentTimeMillis() + 100 * 86400000L, end, 60000);
        vip.finish();
        // Switching away and back to Find makes it redraw with the new state.
        index.findViewById(R.id.rbMe).performClick();
        index.findViewById(R.id.rbFind).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("3个月(100天)", TestApp.text(Find.instance.getView(), R.id.vipState));
    }
}
