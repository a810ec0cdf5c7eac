/*
 * Opens Award from the settings screen and walks through sharing, the donation dialog, a payment
 * with a stubbed successful Alipay status, and going back. PayTask.resultStatus is static and
 * shared between tests. It is changed only around the payment and restored in finally.
 */
package com.bradeno.android.activity;

import android.app.Dialog;

import com.alipay.sdk.app.PayTask;
import com.bradeno.android.R;
import com.bradeno.android.TestApp;
import com.bradeno.android.widget.PayDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import me.sydezo.android.xbase.util.ShareHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AwardTest {

    @Test
    public void awardSharesOpensTheDonateDialogAndGoesBack() {
        Award award = InviteTest.open(SettingJobsTest.setting().findViewById(R.id.award), Award.class);
        award.findViewById(R.id.share).performClick();
        // The share click records the activity in ShareHelper's static currentActivity.
        assertEquals(award, ShareHelper.currentActivity);
        award.findViewById(R.id.donate).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PayDialog && dialog.isShowing());
        assertEquals("打赏我们", TestApp.text(dialog, R.id.title1));
        assertEquals("￥5.0", TestApp.text(dialog, R.id.moneyText));
        assertEquals("确认打赏", TestApp.text(dialog, R.id.submit));
        PayTask.resultStatus = "9000"; // J60: paid through Alipay
        try {
            dialog.findViewById(R.id.submit).performClick();
            // Payment completes off the main thread, so the success toast is polled for.
            TestApp.waitFor(() -> "打赏成功".equals(TestApp.toast()));
        } finally {
            // Restored even when the wait fails, so later tests see the default status.
            PayTask.resultStatus = "6001";
        }
        // A successful payment is expected to close the dialog.
        assertFalse(dialog.isShowing());
        award.findViewById(R.id.backIcon).performClick();
        // The back icon finishes the activity instead of navigating elsewhere.
        assertTrue(award.isFinishing());
    }
}
