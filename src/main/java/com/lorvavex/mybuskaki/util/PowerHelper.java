/*
 * Keeps the CPU awake under named partial wake locks, and prompts the user about battery
 * optimizations. The wake locks live in a static map keyed by tag. Acquire and release are
 * synchronized on the class, so calls with the same tag from any thread see one lock.
 * checkBatteryOptimizations shows a confirmation dialog whose action calls openSettings.
 * openSettings falls back to this app's details screen through PackageHelper when the battery
 * screen cannot be opened or the platform is below Android 6.0.
 */
package com.lorvavex.mybuskaki.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.ui.dialogs.ConfirmationDialog;

import java.util.HashMap;
import java.util.Map;

public final class PowerHelper {

    /**
     * Fragment tag of the prompt; it is also looked up to tell whether the prompt is already
     * showing.
     */
    private static final String BATTERY_OPTIMIZATIONS_DIALOG_TAG = "batteryOptimizationsDialog";

    // wake locks held, by tag
    private static final Map<String, PowerManager.WakeLock> wakeLocks = new HashMap<>();

    /**
     * Keep the CPU running until the wake lock of the tag is released. A wake lock already held
     * for the tag is kept as it is.
     *
     * @param context The context.
     * @param tag The tag of the wake lock.
     */
    public static synchronized void acquireWakeLock(final Context context, final String tag) {
        try {
            PowerManager.WakeLock wakeLock = wakeLocks.get(tag);
            // A lock still held means the tag is active, so a second acquire adds no second hold
            // and a single release ends it.
            if (wakeLock != null && wakeLock.isHeld())
                return;
            final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A lock that is no longer held is replaced by a new one under the same tag.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
            // Acquired without a timeout, so the CPU stays on until releaseWakeLock is called with
            // the same tag.
            wakeLock.acquire();
            wakeLocks.put(tag, wakeLock);
            Logger.debug("#: wake lock acquired: %s", tag);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Release the wake lock of the tag. Nothing happens when none is held.
     *
     * @param tag The tag of the wake lock.
     */
    public static synchronized void releaseWakeLock(final String tag) {
        try {
            // The entry is removed first, so a stale lock that is no longer held is dropped from
            // the map as well.
            final PowerManager.WakeLock wakeLock = wakeLocks.remove(tag);
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                Logger.debug("#: wake lock released: %s", tag);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Ask the user to turn off battery optimizations for this app, when they are on. Alerts and
     * tracking run in the background and may be stopped while they are on. The prompt is not
     * shown again while it is still showing.
     *
     * @param activity The activity, may be null.
     * @param message The message of the prompt.
     */
    public static void checkBatteryOptimizations(final FragmentActivity activity, final String message) {
        // Battery optimizations and isIgnoringBatteryOptimizations exist only from API 23, so
        // older versions return here.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        try {
            final PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            if (powerManager.isIgnoringBatteryOptimizations(activity.getPackageName()))
                return;
            // A dialog still attached under the tag, e.g. after a second call on resume, means the
            // user has not answered yet.
            if (activity.getSupportFragmentManager().findFragmentByTag(BATTERY_OPTIMIZATIONS_DIALOG_TAG) != null)
                return;
            Logger.debug("#: battery optimizations on, showing prompt..");
            // The confirm action opens the settings from the same activity that shows the prompt.
            final ConfirmationDialog dialog = new ConfirmationDialog(message, activity.getString(R.string.action_settings), () -> openSettings(activity));
            dialog.show(activity.getSupportFragmentManager(), BATTERY_OPTIMIZATIONS_DIALOG_TAG);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Open the battery optimizations settings screen, or the settings screen of this app where
     * there is none.
     *
     * @param context The context.
     */
    public static void openSettings(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                final Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                // A non-activity context needs NEW_TASK to start a screen.
                if (!(context instanceof Activity))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            } catch (Exception e) {
                // e.g. ActivityNotFoundException
                Logger.error("#: error opening battery optimizations settings: %s", e.getMessage());
            }
        }
        // Reached on older platforms or when the battery screen failed to open.
        PackageHelper.openAppSettings(context);
    }
}
