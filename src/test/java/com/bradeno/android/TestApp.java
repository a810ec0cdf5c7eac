/*
 * Shared Robolectric helpers for the tests: they stand up MainService, drive register and login
 * requests to completion, open Index, query the server replacement directly and read texts from
 * views and toasts. waitFor is the core: it polls a condition while idling the main looper, so
 * results that worker threads post back get run. awaitRequest, repeatUntil and index all build on
 * it. MainService.requestListener is static shared state that awaitRequest sets and clears around
 * each request.
 */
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
        // The pending start Intent is consumed here, so only the first call builds the service.
        // Later calls just return the static instance.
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
            // The condition is checked before the first sleep, so one that already holds returns
            // at once.
            while (!condition.call()) {
                assertTrue("timed out", System.nanoTime() < end);
                Thread.sleep(20);
                // Runs whatever worker threads posted to the main looper during the sleep, which
                // is how their results reach listeners and views.
                ShadowLooper.idleMainLooper();
            }
        } catch (Exception e) {
            // Wraps exceptions from the condition. The timeout's own AssertionError is an Error
            // rather than an Exception, so it passes through unwrapped.
            throw new AssertionError(e);
        }
    }

    /** Registers a new account through the app's own MainService, as the launcher does on first run. */
    public static void register() {
        awaitRequest(() -> service().register(app()), "registered");
    }

    /** Runs a register or login request of MainService and waits until its listener hears the outcome. */
    private static void awaitRequest(Runnable request, String what) {
        // done[1] marks that an outcome arrived and done[0] that it was a success. An array lets
        // the listener and the lambda write to them.
        final boolean[] done = new boolean[2];
        // Installed before request.run(), so a reply that arrives during the run is still heard.
        MainService.requestListener = new MainService.RequestListener() {
            public void onRequestSuccess() { done[0] = done[1] = true; }
            public void onRequestFailed() { done[1] = true; }
        };
        request.run();
        waitFor(() -> done[1]);
        // Cleared before the assert, so a failed request does not leave this listener for later
        // tests.
        MainService.requestListener = null;
        assertTrue(what, done[0]);
    }

    /** Logs in (register) and starts Index by Intent as Main does; its shelf and types tabs are created. */
    public static com.bradeno.android.activity.Index index() {
        register();
        // setup() takes Index through creation to visible. Idling afterwards runs the work its
        // tabs posted.
        com.bradeno.android.activity.Index index = Robolectric.buildActivity(com.bradeno.android.activity.Index.class,
                new Intent(app(), com.bradeno.android.activity.Index.class)).setup().get();
        ShadowLooper.idleMainLooper();
        return index;
    }

    /** The server's enabled books as the app's lists receive them (bookService/loadMapList with type names). */
    public static java.util.List<java.util.Map> books() {
        // Asks the server through ApiClient directly and returns the "json" field of the reply.
        // Rows are raw Maps.
        return (java.util.List) com.alibaba.fastjson.JSON.parseObject(com.bradeno.android.util.ApiClient.request(app(),
                com.bradeno.android.util.AppConfig.baseUrl + "/bookService/loadMapList", "{\"enabled\":\"1\",\"loadTypeName\":\"true\"}")).get("json");
    }

    /** Text of the latest toast the app's AppUtils.show*Toast put up (its custom view). */
    public static String toast() {
        android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
        // Looks inside the toast's custom view; a toast without a toast_text view would throw
        // here.
        return t == null ? null : ((android.widget.TextView) t.getView().findViewById(com.bradeno.android.R.id.toast_text)).getText().toString();
    }

    /** Logs an account in again through MainService.autoLogin with the id and password the app stores. */
    public static void login(String id, String password) {
        // commit writes synchronously, so autoLogin reads the new id and password.
        me.sydezo.android.xbase.util.PreferenceStore.getEditor().putString("id", id).putString("password", password).commit();
        awaitRequest(() -> service().autoLogin(app()), "logged in");
    }

    public interface Step { void run() throws Exception; }

    /** Repeats a step (after a first second, every half second) until the condition holds: the app's push socket
     *  opens within its 10 s keep-alive cycle, so a server-side cause is repeated until its push arrived. */
    public static void repeatUntil(Step step, Callable<Boolean> done) {
        // An array, so the lambda can move the due time. The first step waits one second.
        long[] next = {System.nanoTime() + 1_000_000_000L};
        waitFor(() -> {
            // The step runs only when it is due, but done is checked on every poll. A push that
            // arrives between steps ends the loop without another step.
            if (System.nanoTime() > next[0]) {
                step.run();
                next[0] = System.nanoTime() + 500_000_000L;
            }
            return done.call();
        });
    }

    /** Friends register on other devices and take this account's invite code until its push (type 8) arrived. */
    public static void friendTakesTheCode(Callable<Boolean> arrived) {
        // The code is the signed-in user's selfCode, so register or login must have run first.
        String code = "{inviterCode:'" + com.bradeno.android.util.AppConfig.user.get("selfCode") + "'}";
        // Each repeat registers a new account without a session and uses the returned session "t"
        // to submit the code, so every step is a different friend.
        repeatUntil(() -> otherDevice("/userService/updateInviter", code, otherDevice("/userService/register", "{}", null).getString("t")), arrived);
    }

    /** Text of the TextView with this id inside an activity, a dialog or a view. */
    public static String text(Object root, int id) {
        // Activity and Dialog each have their own findViewById, so the root is dispatched by type.
        // Anything else is cast to View.
        android.view.View v = root instanceof android.app.Activity ? ((android.app.Activity) root).findViewById(id)
                : root instanceof android.app.Dialog ? ((android.app.Dialog) root).findViewById(id) : ((android.view.View) root).findViewById(id);
        return ((android.widget.TextView) v).getText().toString();
    }

    /** Another device calling the server replacement (not the app's HttpUtil, whose session stays); the answer, with its session as "t". */
    public static com.alibaba.fastjson.JSONObject otherDevice(String path, String json, String session) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(com.bradeno.android.util.AppConfig.baseUrl + path).openConnection();
        c.setDoOutput(true);
        // The session goes in the "t" request header only when one is given; a first register
        // sends none.
        if (session != null) c.setRequestProperty("t", session);
        c.getOutputStream().write(json.getBytes("UTF-8"));
        com.alibaba.fastjson.JSONObject answer = com.alibaba.fastjson.JSON.parseObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
        // The session header of the reply is copied in as "t", so it can be passed to a later
        // call.
        answer.put("t", c.getHeaderField("t"));
        return answer;
    }
}
