/*
 * Sends action intents to JourneyTrackerService and passes broadcast replies to callbacks, through
 * one lazily created shared instance built on BroadcastClient. registerReceiver starts listening
 * for the four reply actions added in the constructor, and unregisterReceiver stops it. monitor,
 * cancelMonitor and importData send without a reply callback, while fetchTrackerInfo and
 * exportData pass one to sendMessage. onAlertCancelled maps both clear-alert actions onto one
 * listener with a silent flag.
 */
package com.lorvavex.mybuskaki.track;

import android.content.Context;
import android.content.Intent;

import com.lorvavex.mybuskaki.util.BroadcastClient;
import com.lorvavex.mybuskaki.util.Logger;

public class JourneyTrackerClient extends BroadcastClient {

    public interface OnJourneyTrackerInfoReadyListener {
        void onJourneyTrackerInfoReady(JourneyTrackerInfo trackerInfo);
    }

    public interface OnAlertClearListener {
        void onAlertClear(boolean silent);
    }

    public interface OnExportDataListener {
        void onExportData(String data);
    }

    /**
     * Created on the first getInstance call; every static method goes through it.
     */
    private static JourneyTrackerClient instance = null;

    public static JourneyTrackerClient getInstance() {
        if (instance == null) {
            instance = new JourneyTrackerClient();
        }

        return instance;
    }

    private JourneyTrackerClient() {
        super();

        // Reply actions received here; the outgoing TRACK, CANCEL_TRACK and IMPORT_TRACKING_DATA
        // actions are not added, as they are sent without a reply callback.
        addActionFilter("com.lorvavex.mybuskaki.intent.action.GET_TRACK_INFO");
        addActionFilter("com.lorvavex.mybuskaki.intent.action.CLEAR_ALERT");
        addActionFilter("com.lorvavex.mybuskaki.intent.action.CLEAR_ALERT_SILENT");
        addActionFilter("com.lorvavex.mybuskaki.intent.action.EXPORT_TRACKING_DATA");
    }

    /**
     * Register broadcast receiver, or else there'd be no responses
     * @param context Android context
     */
    public static void registerReceiver(Context context) {
        getInstance().startListening(context);
    }

    /**
     * Unregister broadcast receiver
     * @param context Android context
     */
    public static void unregisterReceiver(Context context) {
        getInstance().stopListening(context);
    }

    /**
     * Request to start bus journey tracker and display reminder when approaching end of journey
     * @param context Android context
     * @param journeyTrackerInfo journey tracker information
     */
    public static void monitor(Context context, JourneyTrackerInfo journeyTrackerInfo) {
        Logger.debug("#: communicating with service ..");
        Logger.debug("#: tracking info: %s", journeyTrackerInfo);

        Intent outgoingIntent = new Intent(context, JourneyTrackerService.class);
        outgoingIntent.setAction("com.lorvavex.mybuskaki.intent.action.TRACK");
        // The info object writes its own fields into the outgoing intent.
        journeyTrackerInfo.setIntent(outgoingIntent);

        getInstance().sendMessage(context, outgoingIntent);
    }

    /**
     * Cancel bus journey tracker session used by the service
     * @param context Android context
     */
    public static void cancelMonitor(Context context) {
        Logger.debug("#: communicating with service ..");

        Intent outgoingIntent = new Intent(context, JourneyTrackerService.class);
        outgoingIntent.setAction("com.lorvavex.mybuskaki.intent.action.CANCEL_TRACK");

        getInstance().sendMessage(context, outgoingIntent);
    }

    /**
     * Retrieve active tracker info from service
     * @param context Android context
     */
    public static void fetchTrackerInfo(Context context, final OnJourneyTrackerInfoReadyListener listener) {
        Logger.debug("#: requesting service for tracker info");

        Intent outgoingIntent = new Intent(context, JourneyTrackerService.class);
        outgoingIntent.setAction("com.lorvavex.mybuskaki.intent.action.GET_TRACK_INFO");

        getInstance().sendMessage(context, outgoingIntent, intent -> {
            JourneyTrackerInfo trackerInfo = null;

            // A reply without a serviceNumber extra is treated as no tracker info, and the
            // listener gets null.
            if (intent.hasExtra("serviceNumber")) {
                trackerInfo = JourneyTrackerInfo.fromIntent(intent);
            }

            // Called for every reply, so the listener must accept null.
            listener.onJourneyTrackerInfoReady(trackerInfo);
        });
    }

    /**
     * Register alert cancellation - silent or visible
     * @param listener alert cancellation listener
     */
    public static void onAlertCancelled(final OnAlertClearListener listener) {
        // Both clear-alert actions feed the same listener, differing only in the silent flag.
        getInstance().listenAlways("com.lorvavex.mybuskaki.intent.action.CLEAR_ALERT", intent -> listener.onAlertClear(false));

        getInstance().listenAlways("com.lorvavex.mybuskaki.intent.action.CLEAR_ALERT_SILENT", intent -> listener.onAlertClear(true));
    }

    public static void exportData(Context context, OnExportDataListener listener) {
        Intent outgoingIntent = new Intent(context, JourneyTrackerService.class);
        outgoingIntent.setAction("com.lorvavex.mybuskaki.intent.action.EXPORT_TRACKING_DATA");

        // getStringExtra yields null when the reply has no data extra, and that null is passed on.
        getInstance().sendMessage(context, outgoingIntent, incomingIntent ->
                listener.onExportData(incomingIntent.getStringExtra("data")));
    }

    public static void importData(Context context, String data) {
        Intent outgoingIntent = new Intent(context, JourneyTrackerService.class);
        outgoingIntent.setAction("com.lorvavex.mybuskaki.intent.action.IMPORT_TRACKING_DATA");
        // Uses the same data key that exportData reads from the reply.
        outgoingIntent.putExtra("data", data);

        getInstance().sendMessage(context, outgoingIntent);
    }

}
