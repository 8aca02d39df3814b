/*
 * Keeps a list of BusArrivalMonitor objects, one per bus arrival alert, and routes each start
 * intent by its action. monitor() builds a monitor and checks it through checkAndPrepare. If the
 * check succeeds, it adds the monitor to the list, shows an ongoing per-alert notification with a
 * cancel action, and starts monitoring; when the first monitor is added it also takes a wake lock
 * and enters the foreground. When a monitor ends, its callback posts an arrival or failure
 * notification and removes it from the list. Whenever the list becomes empty, the service leaves
 * the foreground, stops itself and releases the wake lock. Query actions answer the requesting
 * intent through BroadcastServer.replyMessage.
 */
package com.lorvavex.mybuskaki.alert;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.lorvavex.mybuskaki.MainActivity;
import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.util.BroadcastServer;
import com.lorvavex.mybuskaki.util.Logger;
import com.lorvavex.mybuskaki.util.NotificationHelper;
import com.lorvavex.mybuskaki.util.PowerHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Service that monitors bus arrival and notifies.
 */
public class BusArrivalAlertService extends Service {
    /**
     * The first four actions are matched by prefix in onStartCommand. An action can therefore
     * carry a ":"-separated suffix and still reach its handler.
     */
    public static final String ACTION_MONITOR = "com.lorvavex.mybuskaki.intent.action.MONITOR";
    public static final String ACTION_CANCEL_MONITOR = "com.lorvavex.mybuskaki.intent.action.CANCEL_MONITOR";
    public static final String ACTION_CANCEL_ALL = "com.lorvavex.mybuskaki.intent.action.CANCEL_ALL";
    public static final String ACTION_CHECK_SCHEDULE = "com.lorvavex.mybuskaki.intent.action.CHECK_SCHEDULE";
    public static final String ACTION_CHECK_STATUS = "com.lorvavex.mybuskaki.intent.action.CHECK_STATUS";
    public static final String ACTION_EXPORT_DATA = "com.lorvavex.mybuskaki.intent.action.EXPORT_ALERT_DATA";
    public static final String ACTION_IMPORT_DATA = "com.lorvavex.mybuskaki.intent.action.IMPORT_ALERT_DATA";

    public static final String NOTIFICATION_CHANNEL_ID = "com.lorvavex.mybuskaki.notification.BUS_ARRIVAL_ALERT";
    /**
     * Used on every notification this service posts; NotificationHelper.ensureNotificationChannel
     * is called with it before each build.
     */
    public static final int NOTIFICATION_CHANNEL_NAME_RESOURCE_ID = R.string.title_bus_arrival_alert;

    /**
     * Id of the foreground summary notification. Per-alert notifications use each monitor's
     * getNotificationId() instead.
     */
    private static final int NOTIFICATION_ID = 101;
    private static final String WAKELOCK_NAME = "myBusKaki::BusArrivalAlertWakeLock";

    /**
     * Shared between start commands and monitor callbacks; most reads and writes synchronize on
     * the list itself.
     */
    private final List<BusArrivalMonitor> monitors;

    public BusArrivalAlertService() {
        monitors = new ArrayList<>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // START_NOT_STICKY is returned on every path, so the system does not restart the
            // service with a null intent. The null check still guards direct calls.
            if (intent == null || intent.getAction() == null)
                return START_NOT_STICKY;

            Logger.debug("#: processing action %s..", intent.getAction());

            // A prefix test lets a notification's cancel action such as
            // "...CANCEL_MONITOR:12345:15:1:1" still route to cancelMonitor, with the schedule
            // fields read from extras.
            if (intent.getAction().startsWith(ACTION_MONITOR)) {
                monitor(populateSchedule(intent), intent);
            } else if (intent.getAction().startsWith(ACTION_CANCEL_MONITOR)) {
                cancelMonitor(populateSchedule(intent));
            } else if (intent.getAction().startsWith(ACTION_CANCEL_ALL)) {
                cancelAllMonitors();
            } else if (intent.getAction().startsWith(ACTION_CHECK_SCHEDULE)) {
                checkSchedule(populateSchedule(intent), intent);
            } else if (intent.getAction().equals(ACTION_CHECK_STATUS)) {
                checkStatus(intent);
            } else if (intent.getAction().equals(ACTION_EXPORT_DATA)) {
                exportData(intent);
            } else if (intent.getAction().equals(ACTION_IMPORT_DATA)) {
                importData(intent.getStringExtra("data"));
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            Logger.debug("#: destroying service..");

            // Monitors are stopped, but the list and their notifications are left as they are.
            synchronized (monitors) {
                for (BusArrivalMonitor monitor : monitors) {
                    monitor.stopMonitoring();
                }
            }
        } catch (Exception ex) {
            Logger.error(ex);
        } finally {
            super.onDestroy();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A missing visit or minutes extra defaults to 1; missing string extras become null.
     */
    private Schedule populateSchedule(final Intent intent) {
        Schedule schedule = new Schedule();
        schedule.setBusStopId(intent.getStringExtra("busStopId"));
        schedule.setServiceNumber(intent.getStringExtra("serviceNumber"));
        schedule.setDirection(intent.getStringExtra("direction"));
        schedule.setVisit(intent.getIntExtra("visit", 1));
        schedule.setMinutes(intent.getIntExtra("minutes", 1));
        return schedule;
    }

    /**
     * sourceIntent is null when called from importData; the result is then broadcast instead of
     * sent as a reply.
     */
    public void monitor(final Schedule schedule, final Intent sourceIntent) {
        Logger.debugTrace("#: busStopId: %s, serviceNumbers: %s, direction: %s, visit: %d, minutes: %d",
                schedule.getBusStopId(), schedule.getServiceNumber(), schedule.getDirection(),
                schedule.getVisit(), schedule.getMinutes());

        // Anonymous listeners below need the service as a Context, where "this" would refer to the
        // listener.
        final BusArrivalAlertService service = this;

        final BusArrivalMonitor monitor = new BusArrivalMonitor(this, schedule,
                new BusArrivalMonitor.OnBusArrivalEndMonitoring() {
                    @Override
                    public void onEndMonitoring(BusArrivalMonitor monitor, int result, String error) {
                        Logger.debugTrace("#: end monitoring: result: %d", result);

                        synchronized (monitors) {
                            final NotificationManager nm = getNotificationManager();
                            // Removes the ongoing per-alert notification; the final notification
                            // is then posted under the same id.
                            nm.cancel(monitor.getNotificationId());

                            Logger.debug("#: generating notification content intent, busStopId: %s",
                                    monitor.getSchedule().getBusStopId());

                            int requestCode = 0;
                            final Intent contentIntent = new Intent(service, MainActivity.class);
                            // PendingIntents with the same request code 0 are told apart by their
                            // intent action. The bus stop id is appended so each stop gets its own
                            // content PendingIntent.
                            contentIntent.setAction(Intent.ACTION_VIEW + ":" + monitor.getSchedule().getBusStopId());
                            contentIntent.putExtra("busStopId", monitor.getSchedule().getBusStopId());

                            final int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)?
                                    PendingIntent.FLAG_IMMUTABLE:0;

                            final PendingIntent pendingContentIntent = PendingIntent.getActivity(service,
                                    requestCode, contentIntent,
                                    flags);

                            if (result >= 0) {
                                // Singular versus plural wording: result 1 or 0 uses the "_min"
                                // string, and result 5 uses "_mins" with 5 formatted in.
                                String ticker = String.format(getText(result > 1?
                                                R.string.msg_bus_b_arr_n_mins:R.string.msg_bus_b_arr_n_min).toString(),
                                        monitor.getSchedule().getServiceNumber(), result);
                                final String title = String.format(getText(R.string.msg_bus_b_arr).toString(),
                                        monitor.getSchedule().getServiceNumber());
                                String text = String.format(getText(result > 1?
                                                R.string.msg_bus_arr_at_s_in_n_mins:R.string.msg_bus_arr_at_s_in_n_min).toString(),
                                        monitor.getSchedule().getBusStopId(), result);

                                NotificationHelper.ensureNotificationChannel(BusArrivalAlertService.this,
                                        NOTIFICATION_CHANNEL_ID,
                                        NOTIFICATION_CHANNEL_NAME_RESOURCE_ID);

                                NotificationCompat.Builder builder = new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID)
                                        .setSmallIcon(R.mipmap.ic_launcher)
                                        .setTicker(ticker)
                                        .setContentTitle(title)
                                        .setContentText(text)
                                        .setContentIntent(pendingContentIntent)
                                        .setAutoCancel(true)
                                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    builder.setPriority(NotificationManager.IMPORTANCE_HIGH);
                                } else {
                                    builder.setPriority(Notification.PRIORITY_HIGH);
                                }

                                Notification notification = builder.build();

                                Logger.debugTrace("#: notifying success: %s", text);

                                nm.notify(monitor.getNotificationId(), notification);
                            } else {
                                final String ticker = service.getText(R.string.msg_sorry).toString();
                                final String title = String.format(service.getText(R.string.msg_unable_to_monitor_bus_b_at_stop_s).toString(),
                                        monitor.getSchedule().getServiceNumber(), monitor.getSchedule().getBusStopId());
                                final String text = service.getText(R.string.msg_due_to_insufficient_info).toString();

                                NotificationHelper.ensureNotificationChannel(BusArrivalAlertService.this,
                                        NOTIFICATION_CHANNEL_ID,
                                        NOTIFICATION_CHANNEL_NAME_RESOURCE_ID);

                                NotificationCompat.Builder builder = new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID)
                                        .setSmallIcon(R.mipmap.ic_launcher)
                                        .setTicker(title)
                                        .setContentTitle(ticker)
                                        .setContentText(title)
                                        .setSubText(text)
                                        .setContentIntent(pendingContentIntent)
                                        .setAutoCancel(true)
                                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    builder.setPriority(NotificationManager.IMPORTANCE_HIGH);
                                } else {
                                    builder.setPriority(Notification.PRIORITY_HIGH);
                                }

                                Notification notification = builder.build();

                                nm.notify(monitor.getNotificationId(), notification);

                                Logger.debugTrace("#: notifying failure: %s", title);
                            }

                            Logger.debugTrace("#: removing monitoring: notification id: %d", monitor.getNotificationId());

                            // Removal happens inside the same lock as the empty check. The last
                            // monitor to end therefore always triggers stopForeground(true), which
                            // also removes the summary notification, followed by stopSelf and the
                            // wake lock release.
                            monitors.remove(monitor);

                            if (monitors.isEmpty()) {
                                stopForeground(true);
                                stopSelf();

                                PowerHelper.releaseWakeLock(WAKELOCK_NAME);
                            } else {
                                // With monitors remaining, the summary is re-posted so its count
                                // drops, for example from 3 to 2.
                                refreshServiceNotification();
                            }
                        }
                    }
                });

        // A result with minutes of -1 means the schedule cannot be monitored. Nothing is added or
        // started in that case, but the reply below is still sent.
        monitor.checkAndPrepare(new BusArrivalAlertClient.OnCheckScheduleReadyListener() {
            @Override
            public void onCheckScheduleReady(Schedule result) {
                if (result.getMinutes() != -1) {
                    boolean startForeground = false;

                    synchronized (monitors) {
                        monitors.add(monitor);

                        // The size is read under the lock but acted on outside it. Only the
                        // transition from zero to one monitor takes the wake lock and calls
                        // startForeground.
                        startForeground = monitors.size() == 1;
                    }

                    if (startForeground) {
                        PowerHelper.acquireWakeLock(getApplicationContext(), WAKELOCK_NAME);

                        startForeground(NOTIFICATION_ID, generateServiceNotification());
                    } else {
                        refreshServiceNotification();
                    }

                    Logger.debug("#: generating notification content intent, busStopId: %s",
                            monitor.getSchedule().getBusStopId());

                    int requestCode = 0;
                    final Intent contentIntent = new Intent(service, MainActivity.class);
                    contentIntent.setAction(Intent.ACTION_VIEW + ":" + result.getBusStopId());
                    contentIntent.putExtra("busStopId", result.getBusStopId());

                    final int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)?
                            PendingIntent.FLAG_IMMUTABLE:0;

                    final PendingIntent pendingContentIntent = PendingIntent.getActivity(service,
                            requestCode, contentIntent,
                            flags);

                    // The cancel action is made unique per alert by appending stop, service,
                    // direction and visit. With a shared request code, identical actions would map
                    // to one PendingIntent and FLAG_UPDATE_CURRENT would overwrite its extras with
                    // the latest alert's schedule.
                    requestCode = 0;
                    final Intent deleteIntent = new Intent(service, BusArrivalAlertService.class);
                    deleteIntent.setAction(ACTION_CANCEL_MONITOR + ":" +
                            result.getBusStopId() + ":" +
                            result.getServiceNumber() + ":" +
                            result.getDirection() + ":" +
                            result.getVisit());

                    // Writes the schedule into the delete intent's extras, which populateSchedule
                    // reads back when the cancel action arrives.
                    result.setIntent(deleteIntent);

                    final int deleteFlags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)?
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT:
                            PendingIntent.FLAG_UPDATE_CURRENT;

                    final PendingIntent pendingDeleteIntent = PendingIntent.getService(service,
                            requestCode, deleteIntent, deleteFlags);

                    Logger.debug("#: sending notification: id: %s", monitor.getNotificationId());

                    String ticker = String.format(getText(R.string.msg_alert_set_for_bus_b_at_stop_s).toString(),
                            result.getServiceNumber(), result.getBusStopId());
                    String title = String.format(getText(R.string.msg_alert_for_bus_b).toString(),
                            result.getServiceNumber());
                    String text = String.format(getText(R.string.msg_bus_stop_s_n_min_ber_arr).toString(),
                            result.getBusStopId(), result.getMinutes());

                    NotificationHelper.ensureNotificationChannel(BusArrivalAlertService.this,
                            NOTIFICATION_CHANNEL_ID,
                            NOTIFICATION_CHANNEL_NAME_RESOURCE_ID);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setTicker(ticker)
                            .setContentTitle(title)
                            .setContentText(text)
                            .setContentIntent(pendingContentIntent)
                            .addAction(R.mipmap.default_icon_close, getText(R.string.action_cancel_alert), pendingDeleteIntent)
                            .setOngoing(true)
                            .setAutoCancel(false);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        builder.setPriority(NotificationManager.IMPORTANCE_HIGH);
                    } else {
                        builder.setPriority(Notification.PRIORITY_HIGH);
                    }

                    Notification notification = builder.build();

                    NotificationManager nm = getNotificationManager();
                    nm.notify(monitor.getNotificationId(), notification);

                    // Started only after the monitor is in the list, so its end callback can find
                    // and remove it.
                    monitor.startMonitoring();
                }

                // Always sent with ACTION_MONITOR carrying the checked schedule, so the requester
                // learns whether the alert was accepted.
                final Intent notifyIntent = new Intent();
                notifyIntent.setAction(ACTION_MONITOR);
                result.setIntent(notifyIntent);

                if (sourceIntent != null) {
                    BroadcastServer.replyMessage(service, notifyIntent, sourceIntent);
                } else {
                    BroadcastServer.sendMessage(service, notifyIntent);
                }
            }
        });
    }

    /**
     * Cancels the first running monitor whose stop, service number, direction and visit all equal
     * the request; minutes are not compared.
     */
    public void cancelMonitor(final Schedule schedule) {
        Logger.debug("#: busStopId: %s, serviceNumbers: %s, direction: %s, visit: %d",
                schedule.getBusStopId(), schedule.getServiceNumber(), schedule.getDirection(),
                schedule.getVisit());

        synchronized (monitors) {
            BusArrivalMonitor existingMonitor = null;

            for (BusArrivalMonitor monitor : monitors) {
                Schedule existingSchedule = monitor.getSchedule();

                if (existingSchedule.getBusStopId().equals(schedule.getBusStopId()) &&
                        existingSchedule.getServiceNumber().equals(schedule.getServiceNumber()) &&
                        existingSchedule.getDirection().equals(schedule.getDirection()) &&
                        existingSchedule.getVisit() == schedule.getVisit()) {
                    existingMonitor = monitor;
                    break;
                }
            }

            if (existingMonitor != null) {
                Logger.debug("#: cancelling monitor..");

                existingMonitor.stopMonitoring();

                NotificationManager nm = getNotificationManager();
                nm.cancel(existingMonitor.getNotificationId());

                monitors.remove(existingMonitor);
            } else {
                Logger.warn("#: schedule not found");
            }

            // Runs even when nothing matched, so a cancel request reaching a service with no
            // monitors still stops it and releases the wake lock.
            if (monitors.isEmpty()) {
                stopForeground(true);
                stopSelf();

                PowerHelper.releaseWakeLock(WAKELOCK_NAME);
            } else {
                refreshServiceNotification();
            }
        }
    }

    /**
     * Triggered by the summary notification's cancel-all action and by importData before loading
     * new schedules.
     */
    public void cancelAllMonitors() {
        Logger.debug("#: invoked");

        NotificationManager nm = getNotificationManager();

        synchronized (monitors) {
            for (BusArrivalMonitor monitor : monitors) {
                monitor.stopMonitoring();

                nm.cancel(monitor.getNotificationId());
            }

            monitors.clear();
        }

        // Foreground stop, self stop and wake lock release happen unconditionally, even if the
        // list was already empty.
        stopForeground(true);
        stopSelf();

        PowerHelper.releaseWakeLock(WAKELOCK_NAME);
    }

    /**
     * Answers with the running monitor's own schedule when one matches. Otherwise it echoes the
     * request with minutes of -1, which the client treats as not set.
     */
    public void checkSchedule(final Schedule schedule, final Intent sourceIntent) {
        Logger.debug("#: busStopId: %s, serviceNumbers: %s, direction: %s, visit: %d",
                schedule.getBusStopId(), schedule.getServiceNumber(), schedule.getDirection(),
                schedule.getVisit());

        synchronized (monitors) {
            for (BusArrivalMonitor monitor : monitors) {
                Schedule existingSchedule = monitor.getSchedule();

                if (existingSchedule.getBusStopId().equals(schedule.getBusStopId()) &&
                        existingSchedule.getServiceNumber().equals(schedule.getServiceNumber()) &&
                        existingSchedule.getDirection().equals(schedule.getDirection()) &&
                        existingSchedule.getVisit() == schedule.getVisit()) {
                    Logger.debug("#: schedule found");

                    final Intent intent = new Intent();

                    intent.setAction(ACTION_CHECK_SCHEDULE);
                    existingSchedule.setIntent(intent);

                    BroadcastServer.replyMessage(this, intent, sourceIntent);

                    // Returning from inside the synchronized block releases the lock, and the
                    // not-found reply below is skipped.
                    return;
                }
            }
        }

        Logger.debug("#: schedule not found");

        final Intent intent = new Intent();

        intent.setAction(ACTION_CHECK_SCHEDULE);
        schedule.setMinutes(-1);
        schedule.setIntent(intent);

        BroadcastServer.replyMessage(this, intent, sourceIntent);
    }

    public void checkStatus(final Intent sourceIntent) {
        synchronized (monitors) {
            final Intent intent = new Intent();

            intent.setAction(ACTION_CHECK_STATUS);
            // True when at least one monitor is held.
            intent.putExtra("active", monitors.size() > 0);

            BroadcastServer.replyMessage(this, intent, sourceIntent);
        }
    }

    /**
     * Builds the foreground summary notification. Its content intent opens MainActivity with no
     * extras, and its single action sends ACTION_CANCEL_ALL to this service.
     */
    private Notification generateServiceNotification() {
        int requestCode = 0;
        final Intent contentIntent = new Intent(this, MainActivity.class);

        final int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)?
                PendingIntent.FLAG_IMMUTABLE:0;

        final PendingIntent pendingContentIntent = PendingIntent.getActivity(this, requestCode,
                contentIntent, flags);

        requestCode = 0;
        final Intent deleteIntent = new Intent(this, BusArrivalAlertService.class);
        deleteIntent.setAction(ACTION_CANCEL_ALL);

        final int deleteFlags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)?
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT:
                PendingIntent.FLAG_UPDATE_CURRENT;

        final PendingIntent pendingDeleteIntent = PendingIntent.getService(this, requestCode,
                deleteIntent, deleteFlags);

        String title = getText(R.string.app_name).toString();

        // For example, 1 monitor selects "msg_monitoring_n_bus" and 3 selects
        // "msg_monitoring_n_buses", each formatted with the count.
        String text = String.format(getText(monitors.size() > 1?
                        R.string.msg_monitoring_n_buses:R.string.msg_monitoring_n_bus).toString(),
                monitors.size());

        NotificationHelper.ensureNotificationChannel(this,
                NOTIFICATION_CHANNEL_ID,
                NOTIFICATION_CHANNEL_NAME_RESOURCE_ID);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingContentIntent)
                .addAction(R.mipmap.default_icon_close, getText(R.string.action_cancel_all_alerts), pendingDeleteIntent)
                .setOngoing(true)
                .setAutoCancel(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setPriority(NotificationManager.IMPORTANCE_HIGH);
        } else {
            builder.setPriority(Notification.PRIORITY_HIGH);
        }

        return builder.build();
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void refreshServiceNotification() {
        Logger.debug("#: refreshing service notification..");

        NotificationManager nm = getNotificationManager();

        if (nm != null) {
            // Posting again under NOTIFICATION_ID replaces the existing summary notification in
            // place.
            nm.notify(NOTIFICATION_ID, generateServiceNotification());
        }
    }

    private void exportData(final Intent sourceIntent) {
        Logger.debug("#: exporting data..");

        JSONArray array = new JSONArray();

        synchronized (monitors) {
            for (BusArrivalMonitor monitor : monitors) {
                array.put(monitor.getSchedule().getJSON());
            }
        }

        final Intent intent = new Intent();

        intent.setAction(ACTION_EXPORT_DATA);
        // With no monitors the extra is null rather than "[]", which the client passes straight to
        // its listener.
        intent.putExtra("data", (array.length() > 0)?array.toString():null);

        BroadcastServer.replyMessage(this, intent, sourceIntent);
    }

    private void importData(final String data) {
        Logger.debug("#: importing data: %s", data);

        if (data != null) {
            try {
                // Parsing happens before cancelAllMonitors, so malformed data throws, is logged,
                // and leaves the current alerts running.
                JSONArray array = new JSONArray(data);

                cancelAllMonitors();

                for (int i = 0; i < array.length(); i++) {
                    // Each schedule is monitored with a null sourceIntent, so every result is
                    // broadcast rather than sent as a reply. An empty array leaves no alerts at
                    // all.
                    monitor(Schedule.fromJSON((JSONObject) array.get(i)), null);
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }
    }
}
