/*
 * Sets up process-wide state when the app starts. It installs a crash handler, copies the debug
 * flag and storage folder into the base library's AppConfig, initializes preferences, and starts
 * MainService and ShareManager on the main thread. Switches, the message sound, the default image
 * and analytics then load on a background thread. The static instance gives other code the
 * application context.
 */
package com.bradeno.android.application;

import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Process;

import com.umeng.commonsdk.UMConfigure;
import com.bradeno.android.R;
import com.bradeno.android.activity.Main;
import com.bradeno.android.activity.Setting;
import com.bradeno.android.service.MainService;
import com.bradeno.android.util.AppConfig;
import com.bradeno.android.util.ShareManager;

import me.sydezo.android.xbase.util.AppUtils;
import me.sydezo.android.xbase.util.BitmapLoader;
import me.sydezo.android.xbase.util.ErrorLogger;
import me.sydezo.android.xbase.util.PreferenceStore;
import me.sydezo.android.xbase.util.SoundPlayer;

public class BaseApplication extends Application {

    public static BaseApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be assigned before initialize runs, because every setup call there passes instance
        // as its context.
        instance = this;
        initialize();
    }

    private void initialize() {
        // Keeps the previous default handler so that debug builds can still hand crashes to it.
        systemHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
        me.sydezo.android.xbase.util.AppConfig.debugMode = AppConfig.debugMode;
        me.sydezo.android.xbase.util.AppConfig.storageFolder = "xmxs";
        AppUtils.context = instance;
        // Preferences are ready before MainService starts, so later service calls such as
        // autoLogin can read the stored id and password.
        PreferenceStore.init(instance);
        MainService.start(instance);
        ShareManager.init();
        // These loads run off the main thread, so code that reads the switches, the sound or the
        // default bitmap early may see them before they are set.
        Thread thread = new Thread() {
            public void run() {
                Setting.loadSwitches();
                SoundPlayer.load(instance, R.raw.new_msg);
                BitmapLoader.defaultBitmap = BitmapFactory.decodeResource(instance.getResources(), R.drawable.image_no);
                UMConfigure.init(instance, null, null, UMConfigure.DEVICE_TYPE_PHONE, "");
            }
        };
        thread.start();
    }

    private Thread.UncaughtExceptionHandler systemHandler;
    private Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            ErrorLogger.logException(instance, throwable);
            // Release builds relaunch instead of reaching the system handler. Debug builds pass
            // the crash on to the saved handler, if there was one.
            if(!AppConfig.debugMode)
                restartApp();
            else if(systemHandler != null)
                systemHandler.uncaughtException(thread, throwable);
        }
    };

    /**
     * Starts Main with FLAG_ACTIVITY_NEW_TASK, which is needed when starting from a non-activity
     * context, then kills this process.
     */
    public void restartApp() {
        Intent intent = new Intent(instance, Main.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        instance.startActivity(intent);
        Process.killProcess(Process.myPid());
    }

}
