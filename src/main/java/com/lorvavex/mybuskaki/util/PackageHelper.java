/*
 * Turns app actions into intents: opening settings, the store, web pages and maps, sending email
 * and sharing. All of them go through one private startActivity that logs a failure and reports it
 * as false. Only openStore uses that result, to fall back from the store app to the store web
 * link. Map locations are formatted into web URLs and opened like any other page. restartApp
 * relaunches the main screen in a fresh task and then ends the process, and getDeviceName builds a
 * readable maker and model string.
 */
package com.lorvavex.mybuskaki.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.lorvavex.mybuskaki.MainActivity;
import com.lorvavex.mybuskaki.R;

import java.util.Locale;

/**
 * Opens other apps and system screens. A screen that cannot be opened, e.g. because no app
 * handles it, is logged and nothing else happens.
 */
public final class PackageHelper {

    /**
     * Open the settings screen of this app, where its permissions are granted.
     */
    public static void openAppSettings(final Context context) {
        // The package: URI names this app, so the details screen shows this app's own permissions
        // rather than a list of apps.
        startActivity(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null)));
    }

    /**
     * Open the settings screen where location services are switched on.
     */
    public static void openLocationSourceSettings(final Context context) {
        startActivity(context, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Open the store page of this app, in the store app if there is one, else in the browser.
     */
    public static void openStore(final Context context) {
        // Only an installed store app handles the market: scheme; without one, startActivity
        // returns false and the web link from resources is opened instead.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        if (!startActivity(context, intent))
            openWeb(context, context.getString(R.string.link_app_playstore));
    }

    /**
     * Open the store page of this app, where it can be rated.
     */
    public static void rateApp(final Context context) {
        openStore(context);
    }

    /**
     * Share the store link of this app through an app the user picks.
     */
    public static void shareApp(final Context context) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The subject and text carry the app name and the store link; the chooser lets the user
        // pick the target app each time instead of a default.
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.link_app_playstore));
        startActivity(context, Intent.createChooser(intent, context.getString(R.string.action_share_via)));
    }

    /**
     * Open the web page in the browser.
     */
    public static void openWeb(final Context context, final String url) {
        startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Write an email through an email app the user picks.
     *
     * @param context The context.
     * @param to The recipient address.
     * @param subject The subject.
     * @param body The message.
     * @param chooserTitle The title of the app picker.
     */
    public static void sendEmail(final Context context, final String to, final String subject, final String body, final String chooserTitle) {
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        // EXTRA_EMAIL takes an array of addresses, so the single recipient is wrapped; the mailto:
        // data with ACTION_SENDTO limits the chooser to email apps.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(context, Intent.createChooser(intent, chooserTitle));
    }

    /**
     * The device maker and model, e.g. "Samsung SM-G991B". The maker is left out when the model
     * already starts with it.
     */
    public static String getDeviceName() {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        // Both sides are lowercased with the English locale, so the check does not depend on the
        // device language. For example, maker "abc" with model "ABC 5" gives "ABC 5", while model
        // "X1" gives "Abc X1".
        if (model.toLowerCase(Locale.ENGLISH).startsWith(manufacturer.toLowerCase(Locale.ENGLISH)))
            return capitalize(model);
        return capitalize(manufacturer) + " " + model;
    }

    /**
     * Open the street view at the location in the maps app or browser.
     */
    public static void openStreetView(final Context context, final float latitude, final float longitude) {
        // Locale.ENGLISH keeps the decimal point a dot in every device language; %f prints six
        // decimals, so latitude 1.5f becomes "1.500000".
        openWeb(context, String.format(Locale.ENGLISH,
                "https://www.google.com/maps/@?api=1&map_action=pano&viewpoint=%f,%f", latitude, longitude));
    }

    /**
     * Open the directions to the location in the maps app or browser.
     */
    public static void openDirectionToLocation(final Context context, final float latitude, final float longitude) {
        openWeb(context, String.format(Locale.ENGLISH,
                "https://www.google.com/maps/dir/?api=1&destination=%f,%f", latitude, longitude));
    }

    /**
     * Start the app again from its main screen, as a new task in place of the current one, and
     * end the process, so that Android starts the app anew for it.
     *
     * @param activity The current activity, which is finished.
     * @param extras Extras for the main screen, may be null.
     */
    public static void restartApp(final Activity activity, final Bundle extras) {
        final Intent intent = new Intent(activity, MainActivity.class);
        // CLEAR_TASK together with NEW_TASK removes every activity of the current task, so back
        // does not return to a screen of the old process.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (extras != null)
            intent.putExtras(extras);
        Logger.debug("#: restarting app..");
        // The new task is requested and the activity finished before the process is killed,
        // because after killProcess nothing further here runs.
        startActivity(activity, intent);
        activity.finish();
        // Ending the process drops all static state held in memory, such as offsets and maps in
        // helper classes, so the relaunched screen starts from fresh values.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private static String capitalize(final String text) {
        // Null and empty text come back unchanged, since charAt(0) would throw on an empty string;
        // only the first character is raised, e.g. "abc 5" becomes "Abc 5".
        if (text == null || text.isEmpty())
            return text;
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * Start the activity of the intent. A context that is not an activity starts it as a new task.
     *
     * @return False if it could not be started.
     */
    private static boolean startActivity(final Context context, final Intent intent) {
        try {
            // Starting a screen from a non-activity context, such as the application, needs
            // NEW_TASK; the flag is added to the caller's intent object itself.
            if (!(context instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            // e.g. ActivityNotFoundException
            Logger.error("#: error starting activity %s: %s", intent, e.getMessage());
        }
        // Reached only after an exception, so callers like openStore can try another way.
        return false;
    }
}
