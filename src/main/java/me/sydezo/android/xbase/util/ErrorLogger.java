package me.sydezo.android.xbase.util;

import android.content.Context;
import android.util.Log;

import java.util.Date;

import me.sydezo.http.DateUtil;
import me.sydezo.http.ExceptionUtil;

public class ErrorLogger {

    public static void logException(Context context, Exception e) {
        logWithCaller(context, e, null);
    }

    public static void logException(Context context, Exception e, String description) {
        logWithCaller(context, e, description);
    }

    public static void logException(Context context, Throwable e) {
        logWithCaller(context, e, null);
    }

    public static void logException(Context context, Throwable e, String description) {
        logWithCaller(context, e, description);
    }

    /**
     * No-op unless AppConfig.debugMode. Each entry starts with a newline and a timestamp and
     * is also echoed to logcat.
     */
    public static void logToFile(String description) {
        if(!AppConfig.debugMode) {
            return;
        }

        String logPath = StorageUtils.getDirectory(AppConfig.storageFolder + "/logs");

        try {
            Date d = new Date();
            String ds = DateUtil.formatDateTime(d);
            description = "\n" + ds + " " + description;
            logDebug(description);

            String logFile = logPath + "/error.log";
            StorageUtils.appendText(logFile, description);
        } catch (Exception e) {
            logException(e);
        }

    }

    /**
     * A null description becomes empty. The message is the description, the calling method, then
     * the stack trace.
     */
    private static void logWithCaller(Context context, Throwable e, String description) {
        // Index 3 is the caller of the public logException overload
        StackTraceElement current = Thread.currentThread().getStackTrace()[3];
        String caller = current.getClassName() + "." + current.getMethodName();
        if (description == null) {
            description = "";
        }

        description = description + "\n" + caller + "\n" + ExceptionUtil.getStackTrace(e);

        logToFile(description);
    }

    /**
     * Goes to logcat only, and only when debugMode; nothing is written to the log file.
     */
    public static void logException(Throwable e) {
        logDebug(ExceptionUtil.getStackTrace(e));
    }

    public static void logDebug(String msg) {
        if (AppConfig.debugMode)
            Log.e("xcex:", msg);
    }
}
