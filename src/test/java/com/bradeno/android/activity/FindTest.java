/*
 * Checks the Find tab's coin count and VIP label. findTab opens Index and switches to Find, and
 * applyVip hands MainService a user with a VIP level and an end date a whole number of days ahead.
 */
package com.bradeno.android.activity;

import com.alibaba.fastjson.JSONObject;
import com.bradeno.android.R;
import com.bradeno.android.TestApp;
import com.bradeno.android.service.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FindTest {

    static Index findTab() {
        Index index = TestApp.index();
        index.findViewById(R.id.rbFind).performClick();
        // Idling the main looper lets Find's view be created and filled before callers read
        // Find.instance.
        ShadowLooper.idleMainLooper();
        return index;
    }

    @Test
    public void findTabShowsTheLoginsCoinsAndNoVip() {
        findTab();
        assertEquals("100 个", TestApp.text(Find.instance.getView(), R.id.coinNum));
        assertEquals("", TestApp.text(Find.instance.getView(), R.id.vipState));
    }

    // The login's VIP (level, end date) decides the text: months by level, days left, experience
    // level 2, and the expiry warning when Find opens with 1-3 days left.
    @Test
    public void vipStateFollowsLevelAndEndDate() throws Exception {
        Index index = TestApp.index();
        applyVip(3, 2);
        index.findViewById(R.id.rbFind).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("2天后过期", TestApp.text(Find.instance.getView(), R.id.vipState));
        assertEquals("你的VIP服务2天后即将过期", TestApp.toast());
        // No tab switch follows, so applyVip alone updates the label. The expiry toast is checked
        // only for the first, 2-day case.
        applyVip(2, 10);
        assertEquals("体验会员(10天)", TestApp.text(Find.instance.getView(), R.id.vipState));
        applyVip(5, 200);
        assertEquals("6个月(200天)", TestApp.text(Find.instance.getView(), R.id.vipState));
    }

    static void applyVip(int vip, int days) throws Exception {
        JSONObject user = new JSONObject();
        user.put("vip", vip);
        // The end date is in milliseconds from now. The long literal keeps the product from
        // overflowing int: 200 days gives 17,280,000,000, well above Integer.MAX_VALUE.
        user.put("vipEdate", System.currentTimeMillis() + days * 86400000L);
        MainService.instance.applyVip(user);
    }
}
