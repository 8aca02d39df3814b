/*
 * Manages notification channels and notification permission. checkNotificationEnabled is the entry
 * point: on Android 13 and later, when POST_NOTIFICATIONS is not granted, it shows a rationale
 * dialog or launches the system permission request and returns false. Otherwise it makes sure the
 * channel exists and checks both the app-level switch and the channel's importance. When
 * notifications are off, the same rationale dialog is shown; its action opens the system
 * notification settings for this app.
 */
package com.lorvavex.mybuskaki.util;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.lorvavex.mybuskaki.MainActivity;
import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.ui.dialogs.ConfirmationDialog;

public class NotificationHelper {

    /**
     * Below Android 8 this does nothing; exceptions are logged, not thrown.
     */
    public static void ensureNotificationChannel(Context context, String channelId, int nameResId) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
                String channelName = context.getString(nameResId);
                // A new channel gets high importance, lights, vibration and the default
                // notification sound; an existing channel is not recreated, so the settings the
                // user gave it are kept.
                if (channel == null) {
                    channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                    channel.enableLights(true);
                    channel.enableVibration(true);
                    channel.setLightColor(Color.WHITE);
                    channel.setDescription(channelName);
                    channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), Notification.AUDIO_ATTRIBUTES_DEFAULT);
                    notificationManager.createNotificationChannel(channel);
                } else {
                    // Only the name of the returned channel object is changed to the current
                    // string resource.
                    channel.setName(channelName);
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Returns false when notifications are off for the whole app; on Android 8 and later an empty
     * channel id also gives false and an existing channel counts as enabled unless its importance
     * is NONE; below Android 8 the answer is true.
     */
    public static boolean areNotificationsEnabled(Context context, String channelId) {
        try {
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!TextUtils.isEmpty(channelId)) {
                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel channel = manager.getNotificationChannel(channelId);
                    if (channel == null) {
                        Logger.error("#: fail to get notification channel: %s", channelId);
                        // A channel that cannot be found is treated as enabled.
                        return true;
                    }
                    return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                } else {
                    return false;
                }
            } else {
                return true; // enabled by default
            }
        } catch (Exception e) {
            Logger.error(e);
            // On any failure notifications are assumed enabled.
            return true;
        }
    }

    /**
     * check whether notification is enabled, request for permission if necessary
     *
     * @param activity activity
     * @param launcher permission launcher
     * @param channelId channel id
     * @param channelName channel name resource id
     * @return enabled or disabled
     */
    public static boolean checkNotificationEnabled(
            Activity activity,
            ActivityResultLauncher<String> launcher,
            String channelId,
            int channelName
    ) {
        // notification by default is enabled, but in android 13 and above,
        // we need to post notifications permission first
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // check notification permission and request for manually acceptance
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                Logger.debug("#: notification permission denied ..");
                // True when the user has already denied the permission, in which case the
                // explanation dialog is shown instead of the system prompt.
                if (activity.shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)) {
                    Logger.debug("#: showing request permission rationale ..");
                    showRequestPermissionRationale(activity);
                } else {
                    Logger.debug("#: requesting notification permission ..");
                    // directly request permission but the result will depends on user manually acceptance
                    launcher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
                // Callers get false while permission is pending and must call again after it is
                // granted.
                return false;
            }
        }
        Logger.debug("#: notification permission granted, ensuring notification channel ..");
        // The channel is ensured only once the permission step has passed.
        ensureNotificationChannel(activity, channelId, channelName);
        if (!areNotificationsEnabled(activity, channelId)) {
            Logger.debug("#: notification channel no permission granted, showing notification settings ..");
            // The same dialog is reused; its action leads to the app's notification settings.
            showRequestPermissionRationale(activity);
            return false;
        }
        return true;
    }

    /**
     * The context must be a MainActivity, since the dialog is shown through its fragment manager;
     * any other context throws ClassCastException.
     */
    public static void showRequestPermissionRationale(Context context) {
        // show a prompt the direct user to enable the permission
        ConfirmationDialog confirmationDialog = new ConfirmationDialog(context.getString(R.string.msg_prompt_enable_notification), context.getString(R.string.action_settings), () -> openNotificationSettings(context));
        confirmationDialog.show(((MainActivity)context).getSupportFragmentManager(), "requestPermissionRationaleDialog");
    }

    /**
     * Both branches use ACTION_APP_NOTIFICATION_SETTINGS; Android 8 and later identify the app by
     * EXTRA_APP_PACKAGE, older versions by the "app_package" and "app_uid" extras.
     */
    public static void openNotificationSettings(Context context) {
        Intent intent = new Intent();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // for android 8 and above
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            // for android 7 and below
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        }

        context.startActivity(intent);
    }

}
