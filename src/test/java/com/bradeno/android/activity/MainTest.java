/*
 * Tests the launch screen Main: its signature check, the storage-permission prompt, registration
 * or stored login ending in Index, closing on failures, logging in again after an ended session,
 * and the handling of uncaught errors. Most tests build Main with create only and call
 * checkLoginState or checkStoragePermission themselves, so each step can be watched apart. Results
 * arrive after the calls return, so started activities and finishing are awaited with
 * TestApp.waitFor.
 */
package com.bradeno.android.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.ViewPager;

import com.alibaba.fastjson.JSON;
import com.bradeno.android.R;
import com.bradeno.android.TestApp;
import com.bradeno.android.service.MainService;
import com.bradeno.android.util.ApiClient;
import com.bradeno.android.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import me.sydezo.android.xbase.util.PreferenceStore;
import me.sydezo.android.xbase.util.StorageUtils;
import me.sydezo.http.HttpUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void closesWhenNotSignedWithTheOriginalKey() {
        TestApp.service();
        // Run through the full lifecycle, Main finishes at its signing check and starts nothing.
        Main main = Robolectric.buildActivity(Main.class).create().start().resume().visible().windowFocusChanged(true).get();
        assertTrue(main.isFinishing());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void storedAccountLogsInAndOpensIndexWithFourTabs() {
        TestApp.register();
        assertFalse(PreferenceStore.getString("id", "").isEmpty());
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).create();
        Main main = controller.get();
        // Only create is run, and the login check is called directly. With the stored id from
        // register, it ends by starting Index.
        main.checkLoginState();
        TestApp.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Index.class.getName(), next.getComponent().getClassName());
        Index index = Robolectric.buildActivity(Index.class, next).setup().get();
        // Index has four tab buttons and four pages, one page per tab.
        assertEquals(4, index.tabMenu.getChildCount());
        assertEquals(4, ((ViewPager) index.findViewById(R.id.mainContent)).getAdapter().getCount());
    }

    // J02: popup, its button asks; denied → the dialog whose button opens the app settings; the check runs again on return.
    @Test
    public void storagePermissionPopupDeniedDialogAndCheckAgainOnReturn() {
        TestApp.service();
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).create();
        Main main = controller.get();
        main.checkStoragePermission();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        popup.findViewById(R.id.open).performClick();
        // The popup's button requests WRITE_EXTERNAL_STORAGE with request code 1, the code
        // onRequestPermissionsResult is then called with.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        main.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog denied = ShadowDialog.getLatestDialog();
        assertEquals("手机储存权限被禁用\n请到应用信息->>权限管理中开启", TestApp.text(denied, R.id.msg));
        assertEquals("开启权限", TestApp.text(denied, R.id.confirm));
        denied.findViewById(R.id.confirm).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.bradeno.android", settings.getDataString());
        // Clearing the queue means the first intent peeked after resume is the one the new check
        // starts.
        shadowOf(main).clearNextStartedActivities(); // the permission request
        TestApp.grantStorage();
        // Pausing and resuming runs the storage check again. With storage granted, it goes on to
        // registration and starts Index.
        controller.pause().resume();
        TestApp.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(Index.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // J03: granted on the first launch → a new account is registered and stored, Index opens; offline → 无网络, closes.
    @Test
    public void firstLaunchRegistersAndOpensIndexOrClosesWithTheError() {
        TestApp.service();
        Main main = Robolectric.buildActivity(Main.class).create().get();
        shadowOf(main).resetIsFinishing(); // closed at the signature check; watched from here on
        String url = AppConfig.baseUrl;
        // Nothing answers on port 1 of the loopback address, so registration fails with 无网络 and
        // Main finishes without storing an id. The finally block restores the saved base URL for
        // the rest of the test.
        AppConfig.baseUrl = "http://127.0.0.1:1";
        try {
            main.checkLoginState();
            TestApp.waitFor(main::isFinishing);
        } finally {
            AppConfig.baseUrl = url;
        }
        assertEquals("无网络", TestApp.toast());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("", PreferenceStore.getString("id", ""));

        Main first = Robolectric.buildActivity(Main.class).create().get();
        // Granting storage on a first launch goes straight to registration: Index starts, and the
        // new id and password are stored to match AppConfig.
        first.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        TestApp.waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
        assertEquals(Index.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertEquals(AppConfig.userId, PreferenceStore.getString("id", ""));
        assertEquals(AppConfig.user.get("password"), PreferenceStore.getString("password", ""));
    }

    // J04: a stored account the server refuses shows its message; a bad id, a short or no password close at once;
    // an answer starting 登录超时 logs in again.
    @Test
    public void laterLaunchFailuresCloseAndLoginTimeoutLogsInAgain() throws Exception {
        // The four stored accounts are an id the server rejects, an id with letters, a 5-character
        // password and an empty one. Only the first reaches the server, so only its toast is
        // checked.
        String[][] stored = {{"99999999", "abcdefgh"}, {"12a", "abcdefgh"}, {"10000", "12345"}, {"10000", ""}};
        TestApp.service();
        for (String[] account : stored) {
            PreferenceStore.getEditor().putString("id", account[0]).putString("password", account[1]).commit();
            Main main = Robolectric.buildActivity(Main.class).create().get();
            shadowOf(main).resetIsFinishing();
            main.checkLoginState();
            TestApp.waitFor(main::isFinishing);
            assertNull(shadowOf(main).getNextStartedActivity());
            if (account == stored[0]) assertEquals("账号或密码错误", TestApp.toast());
        }

        TestApp.register();
        String session = HttpUtil.token;
        Map user = AppConfig.user;
        // Exiting with this session's token from outside ends the session on the server, so the
        // next request gets a login-timeout answer.
        TestApp.otherDevice("/userService/exit", "{}", session); // the session ends on the server
        Map answer = JSON.parseObject(ApiClient.request(TestApp.app(), AppConfig.baseUrl + "/bookshelfService/loadMapList", "{}"));
        // checkResponse returns false for that answer, shows the generic error and logs in again.
        // The wait ends when AppConfig.user is replaced by a map with the same id, after which
        // requests succeed.
        assertFalse(MainService.instance.checkResponse(TestApp.app(), answer));
        assertEquals("网络请求异常,请稍后再试", TestApp.toast());
        TestApp.waitFor(() -> AppConfig.user != user);
        assertEquals(user.get("id"), AppConfig.user.get("id"));
        assertTrue(ApiClient.request(TestApp.app(), AppConfig.baseUrl + "/bookshelfService/loadMapList", "{}").contains("success"));
        // a request that timed out is not shown
        MainService.instance.checkResponse(TestApp.app(), JSON.parseObject("{type:'error',message:'网络请求错误,请稍后再试'}"));
        assertEquals("网络请求异常,请稍后再试", TestApp.toast());
    }

    // J12: the build is not a debug build: an uncaught error restarts the app at Main; a debug build logs it instead.
    @Test
    public void uncaughtErrorRestartsAtMainOrIsLoggedInDebug() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        crash("first");
        // In a non-debug build the handler starts Main and kills the process. The shadows record
        // both actions instead of performing them.
        Intent restart = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(Main.class.getName(), restart.getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        ShadowProcess.clearKilledProcesses();
        // Both AppConfig classes carry the flag and both are set. The finally block clears them so
        // later tests run as non-debug.
        AppConfig.debugMode = me.sydezo.android.xbase.util.AppConfig.debugMode = true; // what BaseApplication sets in a debug build
        try {
            crash("second");
        } finally {
            AppConfig.debugMode = me.sydezo.android.xbase.util.AppConfig.debugMode = false;
        }
        assertNull(shadowOf(TestApp.app()).getNextStartedActivity());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // The error log holds only the second error, because the first was handled by restarting
        // instead of logging.
        String log = new String(Files.readAllBytes(new File(StorageUtils.getDirectory("xmxs/logs") + "error.log").toPath()), "UTF-8");
        assertTrue(log.contains("IllegalStateException: second"));
        assertFalse(log.contains("first"));
    }

    private static void crash(String message) throws InterruptedException {
        // The exception escapes the thread to the default uncaught handler. join waits until that
        // handler has run before the test checks its effects.
        Thread thread = new Thread(() -> { throw new IllegalStateException(message); });
        thread.start();
        thread.join();
    }
}
