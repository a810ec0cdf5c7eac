/*
 * Tests how MainService handles the version check and pushes. It covers the update offer, download
 * and installer, the type 4 logout when the account logs in elsewhere, and the silent re-login
 * after the server ends the session. It also covers the type 8 VIP push with its notification, and
 * the grade pushes 9 and 10. Most tests start Index through TestApp.index, which also opens the
 * push socket, and then act from another device with TestApp.otherDevice. vibrator() and
 * notifications() read the Robolectric shadows of those system services.
 */
package com.bradeno.android.service;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Vibrator;

import com.bradeno.android.R;
import com.bradeno.android.TestApp;
import com.bradeno.android.activity.Bookshelf;
import com.bradeno.android.activity.Find;
import com.bradeno.android.activity.Index;
import com.bradeno.android.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import me.sydezo.android.xbase.util.StorageUtils;
import me.sydezo.android.xbase.widget.ConfirmMsgDialog;
import me.sydezo.http.HttpUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    // J10: the server offers 1.2 (3 > 2): 版本更新 with its text; 现在更新 downloads with progress and opens the installer.
    @Test
    public void newerVersionIsOfferedDownloadedAndHandedToTheInstaller() {
        // The download goes to app storage, which needs external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestApp.index();
        // The version check runs on Index start, asynchronously, so the test waits for its confirm
        // dialog.
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConfirmMsgDialog);
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals("版本更新", TestApp.text(update, R.id.title));
        assertTrue(TestApp.text(update, R.id.msg).startsWith("1.2版本更新:\n1. 书架支持置顶"));
        assertEquals("下次更新", TestApp.text(update, R.id.cancel));
        assertEquals("现在更新", TestApp.text(update, R.id.confirm));
        update.findViewById(R.id.confirm).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The installer is started only when the download finishes, so its intent appearing marks
        // completion.
        TestApp.waitFor(() -> shadowOf(TestApp.app()).peekNextStartedActivity() != null);
        Intent install = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getDataString().endsWith("/bradeno-1.2.apk"));
        // Max and progress both equal the 65536-byte file, and so does the length on disk: the
        // download is complete.
        assertEquals(65536, progress.getMax());
        assertEquals(65536, progress.getProgress());
        assertEquals(65536, new File(StorageUtils.getAppDirectory(), "bradeno-1.2.apk").length());
    }

    // J08: the same account logging in on another device pushes type 4: logout, Index closes.
    @Test
    public void loginElsewhereLogsOutAndClosesIndex() throws Exception {
        Index index = TestApp.index();
        // Built from the current account, so the server sees this same account logging in on
        // another device.
        String login = "{id:" + AppConfig.userId + ",password:'" + AppConfig.user.get("password") + "'}";
        // The login is repeated until Index is finishing, as a single attempt is not relied on to
        // produce the push.
        TestApp.repeatUntil(() -> TestApp.otherDevice("/userService/login", login, null), index::isFinishing);
        assertNull(AppConfig.user);
        assertEquals(0, vibrator().getMilliseconds()); // the account's own message: no vibration
        assertTrue(notifications().isEmpty());
    }

    // The server ends the session and closes its socket; the app's next request hears 登录超时 and logs in again
    // silently: the socket opens for the new session and pushes arrive again.
    @Test
    public void afterTheServerClosedTheSocketTheNextLoginGetsPushes() throws Exception {
        TestApp.index();
        // Exiting with this app's own token ends its session on the server.
        TestApp.otherDevice("/userService/exit", "{}", HttpUtil.token);
        Map before = AppConfig.user;
        // needsRefresh forces refreshIfNeeded to send a request, and that request meets the
        // expired session.
        Bookshelf.needsRefresh = true;
        Bookshelf.instance.refreshIfNeeded();
        // An identity comparison: a silent re-login installs a new user map.
        TestApp.waitFor(() -> AppConfig.user != before);
        TestApp.friendTakesTheCode(() -> AppConfig.vipLevel == 2);
    }

    // J09: Index's socket gets the type 8 the server pushes when a friend takes the invite code on another device:
    // VIP on Find, and with another app on top, the friend's notification. (The sound and vibration switches: SettingJobsTest.)
    @Test
    public void vipPushOverIndexSocketUpdatesFindAndNotifies() throws Exception {
        Index index = TestApp.index();
        index.findViewById(R.id.rbFind).performClick();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
        // With a launcher task on top the app is not in front, which is the case that shows a
        // notification.
        shadowOf((ActivityManager) index.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        TestApp.friendTakesTheCode(() -> AppConfig.vipLevel == 2);
        assertEquals(0, AppConfig.vipEndDate % 3); // 3 days a push (one push unless the socket opened late)
        // Either wording is accepted, both quoting the same day count.
        assertTrue(TestApp.text(Find.instance.getView(), R.id.vipState).matches(AppConfig.vipEndDate + "天后过期|体验会员\\(" + AppConfig.vipEndDate + "天\\)"));
        Notification shown = notifications().get(0);
        assertTrue(shown.extras.getString(Notification.EXTRA_TITLE).matches("书友\\d+ \\(1条新消息\\)"));
        assertTrue(shown.extras.getString(Notification.EXTRA_TEXT).matches("好友书友\\d+接受了你的邀请,VIP \\+3天"));
    }

    // Types 9 and 10 (no server cause here, handed on as WebSocketUtil does) add extraId to the grade.
    @Test
    public void gradePushesAddToTheGrade() {
        TestApp.register();
        int grade = AppConfig.grade;
        // Both pushes share this body, so extraId 5 is added twice, 10 in all.
        String msg = ",msg:{fuserId:1,content:'x',extraId:5,user:{id:1,nickname:'n'}}}";
        MainService.instance.postMessage(TestApp.app(), "{type:9" + msg);
        MainService.instance.postMessage(TestApp.app(), "{type:10" + msg);
        ShadowLooper.idleMainLooper();
        assertEquals(grade + 10, AppConfig.grade);
        // The grade is kept both in AppConfig.grade and in the user map, and both must change.
        assertEquals(grade + 10, AppConfig.user.get("grade"));
    }

    private static org.robolectric.shadows.ShadowVibrator vibrator() {
        return shadowOf((Vibrator) TestApp.app().getSystemService(Context.VIBRATOR_SERVICE));
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
