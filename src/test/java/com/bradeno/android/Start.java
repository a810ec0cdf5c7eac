/*
 * Launches the Main activity in Robolectric the way a launcher does and prints what happened
 * instead of asserting it. The service the application asked for is built first. Main then runs
 * create, start, resume, visible and window focus, and the main looper is drained. The printout
 * covers whether Main stayed open, which activity it started, the latest toast and its window
 * content.
 */
package com.bradeno.android;

import android.content.Intent;

import com.bradeno.android.activity.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** The start: Robolectric launches Main as a device does (create, resume, window focus) and prints what became of it. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        TestApp.service();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), Main.class.getName());
        Main main = Robolectric.buildActivity(Main.class, launch).create().start().resume().visible().windowFocusChanged(true).get();
        // Runs the work Main posted during its lifecycle, so that a finish or activity start it
        // queued is visible before the checks.
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("Main: " + (!main.isFinishing() ? "running" : next == null
                ? "closed (the signing certificate is not the original one, or a proxy is set)" : "closed"));
        if (next != null) System.out.println("started: " + next.getComponent().getClassName());
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("on screen: " + (main.isFinishing() ? "nothing" : main.getWindow().getDecorView()));
    }
}
