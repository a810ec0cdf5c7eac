/*
 * Tests the main Index screen: the first-run login dialog and third-party sign-in, how each
 * platform's profile lands in AppConfig.user, tab switching by tap and swipe, Back, and the share
 * buttons. Static fields on UMShareAPI choose the outcomes. A platform counts as installed once
 * its profile is in profiles, boardChoice picks a share-board target, and cancel ends a share as
 * cancelled. signIn and popup wrap the common steps, and the @After hook clears that static state.
 */
package com.bradeno.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.bradeno.android.R;
import com.bradeno.android.TestApp;
import com.bradeno.android.util.ApiClient;
import com.bradeno.android.util.AppConfig;
import com.bradeno.android.util.ShareManager;
import com.bradeno.android.widget.LoginDialog;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.HashMap;
import java.util.Map;

import me.sydezo.android.xbase.util.PreferenceStore;
import me.sydezo.android.xbase.util.ShareHelper;
import me.sydezo.android.xbase.widget.PrizeSharePopup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IndexTest {

    @After
    public void uninstallPlatforms() {
        // These fields are static, so they are cleared after every test, pass or fail, before the
        // next one runs.
        UMShareAPI.profiles.clear();
        UMShareAPI.boardChoice = null;
        UMShareAPI.cancel = false;
    }

    /** A profile the sign-in stand-in gives once a test marks the platform installed. */
    static Map<String, String> profile(String name, String gender) {
        Map<String, String> p = new HashMap<>();
        // nanoTime makes two profiles with the same name still have different uids.
        p.put("uid", name + System.nanoTime());
        p.put("name", name);
        p.put("gender", gender);
        p.put("iconurl", "http://127.0.0.1/i.png");
        p.put("province", "广东");
        p.put("city", "深圳");
        return p;
    }

    // J05/J06: the first run shows the login dialog once; not installed → 未安装…; QQ's profile → loginBy3Id, isLogin, Me shows it.
    @Test
    public void firstRunLoginDialogSignsInWithQQAndMeShowsIt() {
        Index index = TestApp.index();
        // The dialog is kept in a static field on Index and shown on the first run. The later
        // buildActivity checks that it is not shown again once logged in.
        LoginDialog dialog = Index.loginDialog;
        assertTrue(dialog.isShowing());
        index.findViewById(R.id.rbMe).performClick();
        int[] buttons = {R.id.qq, R.id.weixin, R.id.weibo};
        String[] names = {"QQ", "微信", "微博"};
        // With no profiles registered, each of the three buttons reports its platform as not
        // installed, in the order of the two arrays.
        for (int i = 0; i < 3; i++) {
            dialog.findViewById(buttons[i]).performClick();
            assertEquals("未安装" + names[i], TestApp.toast());
        }
        UMShareAPI.profiles.put(SHARE_MEDIA.QQ, profile("小明", "男"));
        dialog.findViewById(R.id.qq).performClick();
        // Sign-in completes after the tap returns, so the test waits for the isLogin preference
        // before checking the dialog and the Me tab.
        TestApp.waitFor(() -> PreferenceStore.getBoolean("isLogin", false));
        assertEquals(View.GONE, dialog.getWindow().getDecorView().getVisibility());
        View me = Me.instance.getView();
        assertEquals("小明", TestApp.text(me, R.id.nickname));
        assertEquals(View.GONE, me.findViewById(R.id.login).getVisibility());
        Robolectric.buildActivity(Index.class).setup();
        assertFalse(Index.loginDialog.isShowing());
    }

    // The profile is mapped per platform: 男 → 1 else 2; Weibo's "province city" location and large avatar; WeChat's country.
    @Test
    public void weiboAndWechatProfilesAreMapped() {
        TestApp.index();
        Map<String, String> weibo = profile("微博用户", "女");
        weibo.put("location", "浙江 杭州");
        weibo.put("avatar_large", "http://127.0.0.1/l.png");
        weibo.put("avatar_hd", "http://127.0.0.1/h.png");
        signIn(SHARE_MEDIA.SINA, weibo, R.id.weibo);
        // Weibo's gender 女 maps to sex 2. Its location splits at the space into province 浙江 and
        // city 杭州. The icon comes from avatar_large and weiboIcon from avatar_hd.
        assertEquals(2, AppConfig.sex);
        assertEquals("浙江", AppConfig.user.get("provinceName"));
        assertEquals("杭州", AppConfig.user.get("cityName"));
        assertEquals("http://127.0.0.1/l.png", AppConfig.user.get("icon"));
        assertEquals(weibo.get("uid"), AppConfig.user.get("weiboId"));
        assertEquals("微博用户", AppConfig.user.get("weiboName"));
        assertEquals("http://127.0.0.1/h.png", AppConfig.user.get("weiboIcon"));
        // A Weibo sign-in fills only the weibo fields, so weixinName stays null until WeChat signs
        // in.
        assertEquals(null, AppConfig.user.get("weixinName"));
        Map<String, String> wechat = profile("微信用户", "男");
        wechat.put("country", "新加坡");
        signIn(SHARE_MEDIA.WEIXIN, wechat, R.id.weixin);
        // WeChat's 男 maps to 1, and its country value is stored as countryName.
        assertEquals(1, AppConfig.sex);
        assertEquals("新加坡", AppConfig.user.get("countryName"));
        assertEquals(wechat.get("uid"), AppConfig.user.get("weixinId"));
    }

    // J06 again: QQ, 退出, then WeChat. Each login moves the push socket to its own session, so the server's
    // "logged in elsewhere" (type 4) reaches none of this app's sockets: Index stays, and a friend's invite arrives.
    @Test
    public void signingInAgainKeepsIndexAndItsPushes() {
        Index index = TestApp.index();
        index.findViewById(R.id.rbMe).performClick();
        signIn(SHARE_MEDIA.QQ, profile("q", "男"), R.id.qq);
        Me.instance.getView().findViewById(R.id.setting).performClick();
        Robolectric.buildActivity(Setting.class, shadowOf(index).getNextStartedActivity()).setup().get().findViewById(R.id.exit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        Me.instance.getView().findViewById(R.id.login).performClick();
        signIn(SHARE_MEDIA.WEIXIN, profile("w", "男"), R.id.weixin);
        // vipEndDate counts days here. The friend's use of the code adds 3, and that reaches this
        // app only through the current session's push socket, so seeing days + 3 shows the pushes
        // still arrive.
        int days = AppConfig.vipEndDate;
        TestApp.friendTakesTheCode(() -> AppConfig.vipEndDate == days + 3);
        assertFalse(index.isFinishing());
        index.findViewById(R.id.rbFind).performClick();
        assertEquals("体验会员(" + (days + 3) + "天)", TestApp.text(Find.instance.getView(), R.id.vipState));
    }

    private static void signIn(SHARE_MEDIA platform, Map<String, String> profile, int button) {
        // AppConfig.user is captured by reference and the wait ends when it is replaced. The
        // helper therefore relies on login assigning a new map rather than changing the old one.
        Map before = AppConfig.user;
        UMShareAPI.profiles.put(platform, profile);
        Index.loginDialog.findViewById(button).performClick();
        TestApp.waitFor(() -> AppConfig.user != before);
    }

    // J13: a tap moves the pager, a swipe checks the tab; Find refreshes when selected after a purchase asked for it;
    // Back sends the task to the background.
    @Test
    public void tabsFollowTapAndSwipeWithRefreshAndBackGoesToBackground() {
        Index index = TestApp.index();
        ViewPager pager = index.findViewById(R.id.mainContent);
        index.findViewById(R.id.rbFind).performClick();
        // A tap on the radio button moves the pager. setCurrentItem below is the swipe path, which
        // must check the matching radio button.
        assertEquals(Index.TAB_FIND, pager.getCurrentItem());
        pager.setCurrentItem(Index.TAB_ME);
        assertEquals(R.id.rbMe, index.tabMenu.getCheckedRadioButtonId());
        // Setting coin and refreshOnResume acts like a finished purchase. Selecting Find must then
        // show 321 and clear the flag, so the refresh runs once.
        AppConfig.coin = 321; // what a purchase leaves, with its request to refresh Find
        Find.refreshOnResume = true;
        pager.setCurrentItem(Index.TAB_FIND);
        assertEquals(R.id.rbFind, index.tabMenu.getCheckedRadioButtonId());
        assertEquals("321 个", TestApp.text(Find.instance.getView(), R.id.coinNum));
        assertFalse(Find.refreshOnResume);
        // Back is passed to onKeyDown directly, and Index moves the task to the back instead of
        // finishing.
        index.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(index).isTaskMovedToBack());
        assertFalse(index.isFinishing());
    }

    // J14/J15: the prize share popup (reward labels; the share stand-in's failure, then a success claims the day's
    // reward) from Index and Find; every other share button reaches ShareManager too.
    @Test
    public void shareButtonsReachShareManagerAndASharedPlatformIsClaimed() {
        Index index = TestApp.index();
        index.shareIcon.performClick();
        // With no QQ profile the share fails and the prize stays open. After a QQ profile is
        // added, a share from Find succeeds, and reopening the popup from Index shows QQ claimed
        // while WeChat still offers its reward.
        assertEquals("+10 金币", popup().qqPrize.getText().toString());
        popup().qqBox.performClick();
        assertEquals("分享失败", TestApp.toast());
        UMShareAPI.profiles.put(SHARE_MEDIA.QQ, profile("q", "男"));
        index.findViewById(R.id.rbFind).performClick();
        Find.instance.getView().findViewById(R.id.share).performClick();
        popup().qqBox.performClick();
        index.shareIcon.performClick();
        assertEquals("已领取", popup().qqPrize.getText().toString());
        assertEquals("+10 金币", popup().wechatPrize.getText().toString());

        // One enabled book fetched from the server gives Reader and BookDetail a map to show.
        Map book = (Map) JSON.parseObject(ApiClient.request(TestApp.app(), AppConfig.baseUrl + "/bookService/loadMapList",
                "{enabled:'1',loadTypeName:'true',limit:1}")).getJSONArray("json").get(0);
        BookDetail.bookInfo = Reader.book = book;
        // the device's battery state and mounted storage, which the reader reads
        TestApp.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each screen's share button must set ShareHelper.currentActivity to that screen.
        for (Class screen : new Class[]{Reader.class, BookDetail.class, CoinExplain.class}) { // Award, InviteFriend: their tests
            Activity activity = (Activity) Robolectric.buildActivity(screen).setup().get();
            activity.findViewById(R.id.share).performClick();
            assertSame(activity, ShareHelper.currentActivity);
        }
        // the share board: WeChat favourites says 收藏成功, a share left in the platform's app is cancelled
        UMShareAPI.profiles.put(SHARE_MEDIA.WEIXIN_FAVORITE, profile("w", "男"));
        UMShareAPI.boardChoice = SHARE_MEDIA.WEIXIN_FAVORITE;
        // showShareBoard finishes at once with boardChoice as the chosen target. With cancel set,
        // the QQ share below ends as 分享取消.
        ShareManager.showShareBoard(index);
        assertEquals("收藏成功", TestApp.toast());
        UMShareAPI.boardChoice = SHARE_MEDIA.QQ;
        UMShareAPI.cancel = true;
        ShareManager.showShareBoard(index);
        assertEquals("分享取消", TestApp.toast());
    }

    private static PrizeSharePopup popup() {
        // Reads the newest popup window shown in the app and casts it to PrizeSharePopup. This
        // throws ClassCastException if another kind of popup was shown last.
        return (PrizeSharePopup) shadowOf(TestApp.app()).getLatestPopupWindow();
    }
}
