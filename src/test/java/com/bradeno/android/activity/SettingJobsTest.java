/*
 * Checks the jobs of the Setting screen: the missing-permissions dialog and the action its confirm
 * button starts, the sound, shake and page switches kept across screens and applied to incoming
 * pushes, the gender toggle saved by the server, and the rate row opening the market. setting()
 * reaches Setting from the Me tab. confirmPermissions() asserts the dialog's exact lines and
 * presses confirm. push() delivers a type 8 message through MainService the way the socket would.
 */
package com.bradeno.android.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradeno.android.R;
import com.bradeno.android.TestApp;
import com.bradeno.android.service.MainService;
import com.bradeno.android.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.Arrays;

import me.sydezo.android.xbase.util.PreferenceStore;
import me.sydezo.android.xbase.util.SoundPlayer;
import me.sydezo.android.xbase.widget.MsgDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {

    static Setting setting() {
        // Clicks the Me tab's setting row and builds the Setting activity that the click started.
        return InviteTest.open(MeTest.meTab().findViewById(R.id.setting), Setting.class);
    }

    static Intent confirmPermissions(Setting setting, String lines) {
        MsgDialog dialog = (MsgDialog) ShadowDialog.getLatestDialog();
        assertEquals("检测到以下权限未开启", TestApp.text(dialog, R.id.title));
        assertEquals(lines, TestApp.text(dialog, R.id.msg));
        dialog.findViewById(R.id.confirm).performClick();
        // Returns whatever activity confirm started, or null, so callers can assert on the
        // settings screen it opens.
        return shadowOf(setting).getNextStartedActivity();
    }

    // Storage and phone not granted, installs not allowed; the storage line is hidden ("") in the source.
    @Test
    public void permissionDialogListsWhatIsNotGrantedAndActs() {
        Setting setting = setting();
        setting.findViewById(R.id.privilege).performClick();
        // Before any request the lines use the first wording with a blank line between them, and
        // confirming asks for every entry of AppConfig.permissions at once.
        confirmPermissions(setting, "安装应用权限:  升级版本使用\n\n手机信息权限:  标识设备身份使用");
        assertArrayEquals(AppConfig.permissions, shadowOf(setting).getLastRequestedPermission().requestedPermissions);
        int ok = PackageManager.PERMISSION_GRANTED, no = PackageManager.PERMISSION_DENIED;
        // The third permission is denied, so the dialog reappears with the second wording and
        // single line breaks, and confirm now opens this app's details screen in system settings.
        setting.onRequestPermissionsResult(1, AppConfig.permissions, new int[]{ok, ok, no});
        Intent settings = confirmPermissions(setting, "安装应用权限:  更新版本使用\n手机信息权限:  标识设备身份使用");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // With storage and phone granted, only the install line remains, and confirm leads to the
        // unknown-sources screen.
        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        setting.findViewById(R.id.privilege).performClick();
        Intent unknownSources = confirmPermissions(setting, "安装应用权限:  升级版本使用");
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, unknownSources.getAction());
    }

    @Test
    public void switchesFlipAreKeptAndSoundAndShakeActOnPushes() throws Exception {
        Setting setting = setting();
        int[] ids = {R.id.sound, R.id.shake, R.id.page};
        // Defaults: sound and shake on, page off, read from the resource each switch's drawable
        // was created from.
        assertEquals(Arrays.asList(true, true, false), icons(setting, ids));
        for (int id : ids) setting.findViewById(id).performClick();
        // A freshly built Setting shows the flipped states, which proves they are stored and not
        // only held in the views.
        assertEquals(Arrays.asList(false, false, true), icons(Robolectric.buildActivity(Setting.class).setup().get(), ids));
        assertFalse(PreferenceStore.getBoolean("soundSwitch", true));
        // soundPool is a private static field of SoundPlayer, so it is read with reflection and
        // get(null).
        Field field = SoundPlayer.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        ShadowSoundPool sound = shadowOf((SoundPool) field.get(null));
        // Earlier sounds are cleared so that the check below sees only what this push plays.
        sound.clearPlayed();
        push();
        Vibrator vibrator = (Vibrator) TestApp.app().getSystemService(Context.VIBRATOR_SERVICE);
        // With both switches off, the push neither vibrates nor plays new_msg.
        assertFalse(shadowOf(vibrator).isVibrating());
        assertFalse(sound.wasResourcePlayed(R.raw.new_msg));
        setting.findViewById(R.id.sound).performClick();
        setting.findViewById(R.id.shake).performClick();
        push();
        // Once the switches are back on, the same push vibrates for 200 ms and plays new_msg.
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        assertTrue(sound.wasResourcePlayed(R.raw.new_msg));
    }

    /** A push from another user, as the server sends it when that user takes this account's invite code. */
    static void push() {
        // vipEdate is three days ahead: 259200000 ms is 3 × 86400000.
        MainService.instance.postMessage(TestApp.app(), "{\"type\":8,\"msg\":{\"fuserId\":10000,\"content\":\"好友书友10000接受了你的邀请,VIP +3天\","
                + "\"user\":{\"id\":10000,\"nickname\":\"书友10000\"}},\"extra\":{\"vip\":2,\"vipSdate\":0,\"vipEdate\":" + (System.currentTimeMillis() + 259200000L) + "}}");
        // Runs the work postMessage queued on the main thread, so its effects are visible before
        // the assertions.
        ShadowLooper.idleMainLooper();
    }

    static java.util.List<Boolean> icons(Setting setting, int... ids) {
        java.util.List<Boolean> on = new java.util.ArrayList<>();
        for (int id : ids) on.add(shadowOf(((ImageView) setting.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.switch1_on);
        return on;
    }

    // The channel's labels are hidden ("") in the source; the colour and the server's record still flip.
    @Test
    public void genderChannelFlipsAndIsPosted() {
        Setting setting = setting();
        // Id and password are read before the toggle, because logging in again below replaces the
        // user map.
        String id = AppConfig.userId, password = AppConfig.user.get("password").toString();
        setting.findViewById(R.id.sex).performClick();
        assertEquals(2, AppConfig.sex);
        assertEquals(setting.getColor(R.color.red), ((TextView) setting.findViewById(R.id.sexText)).getCurrentTextColor());
        // Each attempt logs in anew and reads the server's record, retrying until the saved sex is
        // 2.
        TestApp.waitFor(() -> {
            Thread.sleep(300); // the post is on its way before logging in again takes the session
            TestApp.login(id, password);
            return AppConfig.sex == 2;
        });
    }

    @Test
    public void rateTheAppOpensTheMarket() {
        Setting setting = setting();
        setting.findViewById(R.id.comment).performClick();
        Intent market = shadowOf(setting).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The market link is built from the app's own package name.
        assertEquals("market://details?id=" + setting.getPackageName(), market.getDataString());
    }
}
