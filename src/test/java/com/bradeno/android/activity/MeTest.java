/*
 * Drives the Me tab of the app's Index screen under Robolectric. meTab switches to the tab and
 * returns the fragment's view, and each test reads texts and visibilities from that view. The
 * sign-in test fakes a login by writing the stored flag and asking MainService to refresh, so it
 * relies on TestApp.index() having built Index first.
 */
package com.bradeno.android.activity;

import android.view.View;

import com.bradeno.android.R;
import com.bradeno.android.TestApp;
import com.bradeno.android.service.MainService;
import com.bradeno.android.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import me.sydezo.android.xbase.util.PreferenceStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MeTest {

    static View meTab() {
        Index index = TestApp.index();
        index.findViewById(R.id.rbMe).performClick();
        // The tab switch is posted to the main looper, so idling it is what gives Me.instance a
        // view to return.
        ShadowLooper.idleMainLooper();
        return Me.instance.getView();
    }

    @Test
    public void loggedOutTextsAndLoginButtonThenTheSignedInProfile() {
        View me = meTab();
        assertEquals("登陆后领取7天会员", TestApp.text(me, R.id.nickname));
        assertEquals(View.GONE, me.findViewById(R.id.btnInvite).getVisibility());
        me.findViewById(R.id.login).performClick();
        assertTrue(Index.loginDialog.isShowing());
        Index.loginDialog.dismiss();
        // What LoginDialog stores after a sign-in, then the refresh the login makes
        PreferenceStore.putBoolean("isLogin", true);
        MainService.instance.refreshViews();
        // Once signed in, the nickname is built from AppConfig.userId and the head icon's tag is
        // the icon entry of AppConfig's user map, while login and invite swap visibility.
        assertEquals("书友" + AppConfig.userId, TestApp.text(me, R.id.nickname));
        assertEquals(AppConfig.user.get("icon"), me.findViewById(R.id.headIcon).getTag());
        assertEquals(View.GONE, me.findViewById(R.id.login).getVisibility());
        assertEquals(View.VISIBLE, me.findViewById(R.id.btnInvite).getVisibility());
    }

    @Test
    public void messagesRowSaysNoNewMessages() {
        meTab().findViewById(R.id.msg).performClick();
        assertEquals("无新消息", TestApp.toast());
    }
}
