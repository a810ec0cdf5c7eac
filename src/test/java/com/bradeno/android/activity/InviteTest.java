/*
 * Tests invite codes: InviteFriend shows, copies and shares the account's own code, the Me tab's
 * invite dialog checks and redeems a code, and InviteDetail lists the accounts that used it. The
 * helpers read the own code, open a screen from a tapped row, and type and submit a code in the
 * static invite dialog.
 */
package com.bradeno.android.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bradeno.android.R;
import com.bradeno.android.TestApp;
import com.bradeno.android.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.sydezo.android.xbase.widget.PrizeSharePopup;
import me.sydezo.android.xbase.widget.SwipeListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    static String selfCode() {
        // The stored code is returned as is. Tests upper-case it to match what InviteFriend shows
        // and to check that the dialog accepts either case.
        return AppConfig.user.get("selfCode").toString();
    }

    /** Taps a row and starts the screen it asks for. */
    static <T extends android.app.Activity> T open(View row, Class<T> cls) {
        row.performClick();
        // The row must belong to an Activity, whose next started intent is used to build and set
        // up the screen.
        return Robolectric.buildActivity(cls, shadowOf((android.app.Activity) row.getContext()).getNextStartedActivity()).setup().get();
    }

    static void submit(String code) {
        ((EditText) Index.inviteDialog.findViewById(R.id.text)).setText(code);
        Index.inviteDialog.findViewById(R.id.submit).performClick();
    }

    @Test
    public void inviteFriendShowsCopiesAndSharesTheOwnCode() {
        InviteFriend friend = open(MeTest.meTab().findViewById(R.id.invite), InviteFriend.class);
        String code = selfCode().toUpperCase();
        assertEquals(code, TestApp.text(friend, R.id.selfCode));
        friend.findViewById(R.id.btnCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) friend.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy is checked on the clipboard itself as well as through the 复制成功 toast.
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", TestApp.toast());
        friend.findViewById(R.id.btnShare).performClick();
        assertTrue(shadowOf(TestApp.app()).getLatestPopupWindow() instanceof PrizeSharePopup);
        friend.findViewById(R.id.btnCode).performClick();
        // btnCode, btnLink and btnStrategy are checked only through the toast each one shows.
        assertEquals("ShareImage", TestApp.toast());
        friend.findViewById(R.id.btnLink).performClick();
        assertEquals("link", TestApp.toast());
        friend.findViewById(R.id.btnStrategy).performClick();
        assertEquals("btnStrategy", TestApp.toast());
    }

    // The inviter's code, entered by a new account (the push to the inviter: MainServiceTest).
    @Test
    public void goodCodeRewardsTheNewAccountOnce() {
        TestApp.register();
        // The code is read before meTab runs, and after meTab the current account is a new one, so
        // the code entered belongs to another account.
        String code = selfCode();
        View me = MeTest.meTab(); // a new account
        me.findViewById(R.id.btnInvite).performClick();
        assertTrue(Index.inviteDialog.isShowing());
        submit(code.toUpperCase());
        TestApp.waitFor(() -> "奖励VIP已发放到你的账户".equals(TestApp.toast()));
        assertFalse(Index.inviteDialog.isShowing());
        assertEquals(code, AppConfig.user.get("inviterCode"));
        // Redeeming gives the new account VIP level 2 for 3 days and hides the invite button. The
        // same code entered a second time is refused.
        assertEquals(2, AppConfig.vipLevel);
        assertEquals(3, AppConfig.vipEndDate);
        assertEquals(View.GONE, me.findViewById(R.id.btnInvite).getVisibility());
        submit(code);
        assertEquals("你已获取过奖了", TestApp.toast());
    }

    // The friend registers on its own phone and enters this account's code there.
    @Test
    public void inviteesListIsEmptyThenShowsTheFriendWithItsReward() throws Exception {
        View me = MeTest.meTab();
        SwipeListView list = (SwipeListView) open(me.findViewById(R.id.inviteDetail), InviteDetail.class).findViewById(R.id.swipe);
        // The list's parent holds the empty-state view at index 1, with its text at child index 1
        // inside it. These indexes follow the layout.
        ViewGroup empty = (ViewGroup) ((ViewGroup) list.getListView().getParent()).getChildAt(1);
        TestApp.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("暂无数据", ((TextView) empty.getChildAt(1)).getText().toString());
        // The friend registers with no token, then names this account as its inviter using the
        // token t from its own answer.
        JSONObject friend = TestApp.otherDevice("/userService/register", "{}", null);
        TestApp.otherDevice("/userService/updateInviter", "{\"inviterCode\":\"" + selfCode() + "\"}", friend.getString("t"));
        // InviteDetail is opened again so it loads the list afresh. The row shows the friend's
        // nickname at child 0 and its reward at child 2.
        SwipeListView rows = (SwipeListView) open(me.findViewById(R.id.inviteDetail), InviteDetail.class).findViewById(R.id.swipe);
        TestApp.waitFor(() -> rows.getAdp().getCount() == 1);
        ViewGroup row = (ViewGroup) rows.getAdp().getView(0, null, rows.getListView());
        assertEquals(friend.getJSONObject("json").getJSONObject("user").getString("nickname"), ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals("VIP +3天", ((TextView) row.getChildAt(2)).getText().toString());
    }

    // Checked before the server: empty, not 5 characters, own code in any case; an unknown code is refused by the server.
    @Test
    public void inviteCodeRules() {
        MeTest.meTab().findViewById(R.id.btnInvite).performClick();
        submit("");
        assertEquals("邀请码不能为空", TestApp.toast());
        // abc fails the 5-character rule locally, and the own code upper-cased is still recognised
        // as the own code. zzzzz passes the local checks and is refused only by the server, so the
        // wait is needed.
        submit("abc");
        assertEquals("邀请码不正确", TestApp.toast());
        submit(selfCode().toUpperCase());
        assertEquals("无法使用自己的邀请码", TestApp.toast());
        submit("zzzzz");
        TestApp.waitFor(() -> "邀请码不正确".equals(TestApp.toast()));
        assertTrue(Index.inviteDialog.isShowing());
        // A refused code grants nothing: the dialog stays open and vipLevel stays 1.
        assertEquals(1, AppConfig.vipLevel);
    }
}
