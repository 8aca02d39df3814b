/*
 * Sends requests to BusArrivalAlertService as intents and hands any replies to caller-supplied
 * listeners. A single lazily created BroadcastClient instance carries every request. Calls that
 * expect an answer pass a lambda that turns the reply intent into a Schedule, a boolean or a
 * string. Replies reach that lambda only for the four actions registered in the constructor, and
 * only while listening has been started through registerReceiver. Most helpers log exceptions
 * instead of throwing them; exportData and importData have no try block.
 */
package com.lorvavex.mybuskaki.alert;

import android.content.Context;
import android.content.Intent;

import com.lorvavex.mybuskaki.util.BroadcastClient;
import com.lorvavex.mybuskaki.util.Logger;

/**
 * Broadcast client for BusArrivalAlertService.
 */
public class BusArrivalAlertClient extends BroadcastClient {
    /**
     * Created on the first getInstance call and shared by every static helper, so the action
     * filters added in the constructor apply to every reply.
     */
    private static BusArrivalAlertClient instance = null;

    public interface OnExportDataListener {
        void onExportData(String data);
    }

    public interface OnCheckScheduleReadyListener {
        void onCheckScheduleReady(final Schedule schedule);
    }

    public interface OnCheckStatusReadyListener {
        void onCheckStatusReady(final boolean active);
    }

    public static BusArrivalAlertClient getInstance() {
        if (instance == null)
            instance = new BusArrivalAlertClient();

        return instance;
    }

    /**
     * Only actions whose callers pass a reply callback are filtered; CANCEL_MONITOR and
     * IMPORT_DATA requests are sent without one.
     */
    private BusArrivalAlertClient() {
        addActionFilter(BusArrivalAlertService.ACTION_MONITOR);
        addActionFilter(BusArrivalAlertService.ACTION_CHECK_SCHEDULE);
        addActionFilter(BusArrivalAlertService.ACTION_CHECK_STATUS);
        addActionFilter(BusArrivalAlertService.ACTION_EXPORT_DATA);
    }

    /**
     * The service always replies with ACTION_MONITOR, whether or not the alert was accepted, so
     * the listener runs either way. A Schedule whose minutes is -1 means the alert was not set.
     */
    public static void monitor(final Context context,
                               final Schedule schedule,
                               final OnCheckScheduleReadyListener listener) {
        try {
            final Intent alarmIntent = new Intent(context, BusArrivalAlertService.class);
            alarmIntent.setAction(BusArrivalAlertService.ACTION_MONITOR);
            schedule.setIntent(alarmIntent);
            Logger.debug("AlarmManager: starting service ..");
            getInstance().sendMessage(context, alarmIntent, (Intent intent) -> {
                listener.onCheckScheduleReady(Schedule.fromIntent(intent));
            });
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Sent with no reply. The service matches the alert by bus stop, service number, direction and
     * visit, so the schedule's minutes do not affect which alert is cancelled.
     */
    public static void cancelMonitor(final Context context, final Schedule schedule) {
        try {
            final Intent alarmIntent = new Intent(context, BusArrivalAlertService.class);
            alarmIntent.setAction(BusArrivalAlertService.ACTION_CANCEL_MONITOR);
            schedule.setIntent(alarmIntent);
            getInstance().sendMessage(context, alarmIntent);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * If no running alert matches, the service echoes the request with minutes set to -1.
     * Otherwise it returns the stored schedule of the matching monitor.
     */
    public static void checkSchedule(final Context context,
                                     final Schedule schedule,
                                     final OnCheckScheduleReadyListener listener) {
        try {
            final Intent alarmIntent = new Intent(context, BusArrivalAlertService.class);
            alarmIntent.setAction(BusArrivalAlertService.ACTION_CHECK_SCHEDULE);
            schedule.setIntent(alarmIntent);
            getInstance().sendMessage(context, alarmIntent, (Intent intent) -> {
                listener.onCheckScheduleReady(Schedule.fromIntent(intent));
            });
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * The "active" flag is true while the service holds at least one monitor; the default false is
     * used if the extra is missing.
     */
    public static void checkStatus(final Context context, final OnCheckStatusReadyListener listener) {
        try {
            final Intent alarmIntent = new Intent(context, BusArrivalAlertService.class);
            alarmIntent.setAction(BusArrivalAlertService.ACTION_CHECK_STATUS);

            getInstance().sendMessage(context, alarmIntent, (Intent intent) -> {
                listener.onCheckStatusReady(intent.getBooleanExtra("active", false));
            });
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * The listener receives null rather than an empty array when no alerts are running. This
     * method has no try block, so failures reach the caller.
     */
    public static void exportData(final Context context, final OnExportDataListener listener) {
        final Intent intent = new Intent(context, BusArrivalAlertService.class);
        intent.setAction(BusArrivalAlertService.ACTION_EXPORT_DATA);

        getInstance().sendMessage(context, intent, (Intent replyIntent) -> {
            listener.onExportData(replyIntent.getStringExtra("data"));
        });
    }

    /**
     * The service cancels all current alerts and recreates one per schedule in the JSON array. A
     * null string is ignored by the service.
     */
    public static void importData(final Context context, final String data) {
        final Intent intent = new Intent(context, BusArrivalAlertService.class);
        intent.setAction(BusArrivalAlertService.ACTION_IMPORT_DATA);
        intent.putExtra("data", data);

        getInstance().sendMessage(context, intent);
    }

    public static void registerReceiver(final Context context) {
        getInstance().startListening(context);
    }

    public static void unregisterReceiver(final Context context) {
        getInstance().stopListening(context);
    }
}
