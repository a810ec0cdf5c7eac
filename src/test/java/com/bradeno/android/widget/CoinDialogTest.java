/*
 * Checks CoinDialog's balance line and spending for a fresh account holding 100 coins. dialog()
 * builds and shows one with a title, a coin cost and a remark, and its listener records the
 * server's answer in outcome. Affordable costs are sent to the server and deducted; too high a
 * cost turns the button into a link to CoinExplain; a cost the server refuses leaves the balance
 * and shows the shortage.
 */
package com.bradeno.android.widget;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.bradeno.android.R;
import com.bradeno.android.TestApp;
import com.bradeno.android.activity.CoinExplain;
import com.bradeno.android.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoinDialogTest {

    /**
     * Slot 0 holds the success result and slot 1 the failure result; listeners write through this
     * static field, so results land in whichever array is current.
     */
    static Map[] outcome = new Map[2];

    /** Built as a screen would build it to spend this many coins; the account holds 100. */
    static CoinDialog dialog(Activity activity, int coin) {
        JSONObject data = new JSONObject();
        data.put("title1", "购买章节");
        data.put("coin", coin);
        data.put("remark", "书籍:测试");
        // A new array for each dialog keeps an earlier result from satisfying a later wait.
        outcome = new Map[2];
        CoinDialog dialog = new CoinDialog(activity, 900, 700, data, new CoinDialog.ResultListener() {
            public void onSuccess(Map result) { outcome[0] = result; }
            public void onFailure(Map result) { outcome[1] = result; }
        });
        dialog.show();
        return dialog;
    }

    @Test
    public void coinsAreSpentThroughTheServer() {
        TestApp.register();
        CoinDialog dialog = dialog(Robolectric.buildActivity(Activity.class).setup().get(), 30);
        assertEquals("书币余额: 100个", TestApp.text(dialog, R.id.leftCoin));
        assertEquals("30 个", TestApp.text(dialog, R.id.coinText));
        dialog.findViewById(R.id.submit).performClick();
        TestApp.waitFor(() -> outcome[0] != null);
        // 100 − 30 leaves 70.
        assertEquals(70, AppConfig.coin);
    }

    // Too few coins at binding leads to the coin screen; too few at the server keeps the balance (never below 0).
    @Test
    public void tooFewCoinsLeadToTheCoinScreenOrAreRefused() {
        TestApp.register();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CoinDialog dialog = dialog(activity, 101);
        // 101 exceeds the 100 held, so the shortage shows when the dialog is bound, before any
        // request.
        assertEquals("书币余额: 100个 (余额不足)", TestApp.text(dialog, R.id.leftCoin));
        assertEquals("获取优惠书币", TestApp.text(dialog, R.id.submit));
        dialog.findViewById(R.id.submit).performClick();
        ShadowActivity.IntentForResult coins = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CoinExplain.class.getName(), coins.intent.getComponent().getClassName());
        // The coin screen is started for a result with request code 2.
        assertEquals(2, coins.requestCode);
        // Both dialogs are bound while the balance is 100, so both offer to spend 80.
        CoinDialog first = dialog(activity, 80), second = dialog(activity, 80);
        // The first spends 80 and leaves 20; the second replaced outcome, and the first's listener
        // writes into that new array.
        first.findViewById(R.id.submit).performClick();
        TestApp.waitFor(() -> outcome[0] != null);
        second.findViewById(R.id.submit).performClick();
        // The server refuses the second, and the dialog redraws with the balance of 20 and the
        // shortage note.
        TestApp.waitFor(() -> TestApp.text(second, R.id.leftCoin).equals("书币余额: 20个 (余额不足)"));
        assertEquals("书币余额不足", TestApp.toast());
        assertEquals(20, AppConfig.coin);
    }
}
