/*
 * Covers Setting's exit and update rows: logging out after a QQ sign-in with confirmation, and the
 * update check answering with either an update dialog or a toast. UMShareAPI.profiles holds the
 * platform profiles that sign-in reads, so it is emptied after each test to keep them from leaking
 * into the next.
 */
package com.bradeno.android.activity;

import android.app.Dialog;
import android.view.View;

import com.bradeno.android.R;
import com.bradeno.android.TestApp;
import com.bradeno.android.util.AppConfig;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import me.sydezo.android.xbase.util.PreferenceStore;
import me.sydezo.android.xbase.widget.ConfirmMsgDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    @After
    public void uninstallPlatforms() {
        UMShareAPI.profiles.clear();
    }

    // J07: signed in (QQ), Me → Setting → exit → 是否确认退出? → logged out: Me shows it, the exit button is gone,
    // the device account stays.
    @Test
    public void logoutAfterConfirmShowsTheLoggedOutMeTab() {
        Index index = TestApp.index();
        index.findViewById(R.id.rbMe).performClick();
        // The profile must be in place before the qq click, because sign-in reads it.
        UMShareAPI.profiles.put(SHARE_MEDIA.QQ, IndexTest.profile("小明", "男"));
        Index.loginDialog.findViewById(R.id.qq).performClick();
        // Sign-in finishes asynchronously, and isLogin turning true marks the end.
        TestApp.waitFor(() -> PreferenceStore.getBoolean("isLogin", false));
        View me = Me.instance.getView();
        me.findViewById(R.id.setting).performClick();
        // Setting is built from the intent that the Me tab's click started on Index.
        Setting setting = Robolectric.buildActivity(Setting.class, shadowOf(index).getNextStartedActivity()).setup().get();
        setting.findViewById(R.id.exit).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("是否确认退出?", TestApp.text(confirm, R.id.msg));
        confirm.findViewById(R.id.confirm).performClick();
        // Confirming both finishes Setting and updates the Me view already on screen.
        assertTrue(setting.isFinishing());
        assertFalse(PreferenceStore.getBoolean("isLogin", true));
        assertEquals("登陆获取更多特权", TestApp.text(me, R.id.nickname));
        assertEquals(View.VISIBLE, me.findViewById(R.id.login).getVisibility());
        // The device id stays stored after logout, which is how the device account survives.
        assertEquals(AppConfig.userId, PreferenceStore.getString("id", ""));
        // A new Setting opened while logged out hides the exit row.
        assertEquals(View.GONE, Robolectric.buildActivity(Setting.class).setup().get().findViewById(R.id.exit).getVisibility());
    }

    // J11: the row shows versionName.versionCode; a newer version on the server → 版本更新; none newer (the device
    // has 1.2, versionCode 3, installed) → 当前版本已是最新版!
    @Test
    public void updateRowOffersTheNewerVersionOrSaysItIsTheLatest() {
        TestApp.register();
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        assertEquals("1.1.2", TestApp.text(setting, R.id.updateText));
        setting.findViewById(R.id.update).performClick();
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConfirmMsgDialog);
        assertEquals("版本更新", TestApp.text(ShadowDialog.getLatestDialog(), R.id.title));
        // Raising the installed versionCode from 2 to 3 matches the server's version, so the
        // second check finds nothing newer.
        shadowOf(TestApp.app().getPackageManager()).getInternalMutablePackageInfo(TestApp.app().getPackageName()).setLongVersionCode(3);
        setting.findViewById(R.id.update).performClick();
        TestApp.waitFor(() -> "当前版本已是最新版!".equals(TestApp.toast()));
    }
}
