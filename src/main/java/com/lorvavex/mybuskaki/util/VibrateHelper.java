/*
 * Fires one vibration of the given length through the system vibrator service. On Android O and
 * later it uses VibrationEffect, and below that the older duration overload. Any failure is logged
 * instead of thrown.
 */
package com.lorvavex.mybuskaki.util;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public final class VibrateHelper {

    /**
     * Vibrate once, if the device has a vibrator.
     *
     * @param context The context.
     * @param duration The duration in milliseconds.
     */
    public static void vibrate(final Context context, final long duration) {
        try {
            final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // When the service is null or the device reports no vibrator, nothing happens.
            if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
                else
                    vibrator.vibrate(duration);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }
}
