/*
 * Triggers device vibration for a fixed time or a pattern, and ignores any failure, such as a
 * missing vibrator service.
 */
package me.sydezo.android.xbase.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Vibrator;

public class VibrateUtils {

    @SuppressLint("MissingPermission")
    public static void vibrate(Context context, long milliseconds) {
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(milliseconds);
        } catch (Exception e) {
        }
    }

    @SuppressLint("MissingPermission")
    public static void vibrate(Context context, long[] pattern, boolean isRepeat) {
        try {
            Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // A repeat index of 1 loops the pattern from its second element, while -1 plays it
            // once.
            vib.vibrate(pattern, isRepeat ? 1 : -1);
        } catch (Exception e) {
        }
    }

}
