package com.bradeno.android;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.bradeno.android.service.MainService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the host does for the tests: creates MainService once the app has asked for it, grants storage,
 * and lets the app's worker threads reach the server replacement while the main looper runs.
 */
public class TestApp {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates the service the application started in onCreate, as Android would. */
    public static MainService service() {
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent != null) Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1);
        return MainService.instance;
    }

    public static void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the main looper until the condition holds (worker threads talk to the server meanwhile). */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.nanoTime() + 15_000_000_000L;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.nanoTime() < end);
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Registers a new account through the app's own MainService, as the launcher does on first run. */
    public static void register() {
        final boolean[] done = new boolean[2];
        MainService.requestListener = new MainService.RequestListener() {
            public void onRequestSuccess() { done[0] = done[1] = true; }
            public void onRequestFailed() { done[1] = true; }
        };
        service().register(app());
        waitFor(() -> done[1]);
        MainService.requestListener = null;
        assertTrue("registered", done[0]);
    }
}
