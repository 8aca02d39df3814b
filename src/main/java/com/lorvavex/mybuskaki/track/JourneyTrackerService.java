/*
 * Runs a foreground service that tracks a journey to a destination bus stop, driven by action
 * intents delivered to onStartCommand. A TRACK or import request replaces any running tracker with
 * new JourneyTrackerInfo. monitor then builds or reconfigures the one JourneyTracker, holds a wake
 * lock and shows an ongoing notification that is refreshed on each location update. When the
 * tracker reports arrival, that notification is replaced by an alert, monitoring stops shortly
 * after, an alarm starts and a silent clear-alert message is broadcast. Cancel actions stop
 * monitoring, clear the notification, stop the service and release the wake lock, while info and
 * export requests reply with the current journey state through BroadcastServer.
 */
package com.lorvavex.mybuskaki.track;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.lorvavex.mybuskaki.MainActivity;
import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.util.AlarmHelper;
import com.lorvavex.mybuskaki.util.BroadcastServer;
import com.lorvavex.mybuskaki.util.LocationHelper;
import com.lorvavex.mybuskaki.util.Logger;
import com.lorvavex.mybuskaki.util.NotificationHelper;
import com.lorvavex.mybuskaki.util.PowerHelper;

import org.json.JSONObject;

public class JourneyTrackerService extends Service
{
	/**
	 * The same name is passed to the acquire in monitor and to every release, so the two must stay
	 * identical for a release to match the lock.
	 */
	private static final String WAKELOCK_NAME = "mybuskaki::JourneyTrackerServiceWakeLock";

	public static final String ACTION_TRACK = "com.lorvavex.mybuskaki.intent.action.TRACK";
	public static final String ACTION_CANCEL_TRACK = "com.lorvavex.mybuskaki.intent.action.CANCEL_TRACK";
	public static final String ACTION_GET_TRACK_INFO = "com.lorvavex.mybuskaki.intent.action.GET_TRACK_INFO";
	public static final String ACTION_CANCEL_TRACK_AND_FEEDBACK = "com.lorvavex.mybuskaki.intent.action.CANCEL_TRACK_AND_FEEDBACK";
	public static final String ACTION_CLEAR_ALERT = "com.lorvavex.mybuskaki.intent.action.CLEAR_ALERT";
	public static final String ACTION_CLEAR_ALERT_SILENT = "com.lorvavex.mybuskaki.intent.action.CLEAR_ALERT_SILENT";
	public static final String ACTION_EXPORT_DATA = "com.lorvavex.mybuskaki.intent.action.EXPORT_TRACKING_DATA";
	public static final String ACTION_IMPORT_DATA = "com.lorvavex.mybuskaki.intent.action.IMPORT_TRACKING_DATA";

	public static final String NOTIFICATION_CHANNEL_ID = "com.lorvavex.mybuskaki.notification.JOURNEY_TRACKING";
	public static final int NOTIFICATION_CHANNEL_NAME_RESOURCE_ID = R.string.title_journey_tracking;

	/**
	 * Both the ongoing tracking notification and the arrival alert use this id, so posting the
	 * alert replaces the tracking one and cancelNotification removes whichever is showing.
	 */
	private static final int NOTIFICATION_ID = 201;

	/**
	 * Stays null until a TRACK or import request sets it; both notification builders dereference
	 * it, so it must be assigned before monitor runs.
	 */
	private JourneyTrackerInfo journeyTrackerInfo;
	private JourneyTracker tracker;

	@Override
	public void onCreate()
	{
		Logger.debug("#: creating..");
		super.onCreate();

		journeyTrackerInfo = null;
		tracker = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Logger.debug("#: processing action %s..", intent != null ? intent.getAction() : "(null)");

		if(intent != null && intent.getAction() != null)
		{
			if(intent.getAction().equals(ACTION_TRACK))
			{
				// A TRACK intent without this extra is ignored entirely.
				if(intent.hasExtra("destinationBusStopId"))
				{
					// Tearing down here nulls tracker, so monitor takes its create branch and
					// acquires a fresh wake lock and foreground notification; the release below
					// balances the earlier acquire.
					if(tracker != null)
					{
						cancelMonitor();
						cancelNotification();

						PowerHelper.releaseWakeLock(WAKELOCK_NAME);
					}

					journeyTrackerInfo = JourneyTrackerInfo.fromIntent(intent);
					monitor(journeyTrackerInfo);
				}
			}
			else if(intent.getAction().equals(ACTION_CANCEL_TRACK))
			{
				cancelMonitor();
				cancelNotification();

				Logger.debug("#: stopping service..");
				stopSelf();
				PowerHelper.releaseWakeLock(WAKELOCK_NAME);
			}
			else if(intent.getAction().equals(ACTION_CANCEL_TRACK_AND_FEEDBACK))
			{
				cancelMonitor();
				// Cancelling by id is harmless when nothing is shown, so it is called
				// unconditionally.
				cancelNotification();  // call it again even if alert notification has already stopped/cancelled

				Logger.debug("#: stopping service..");
				stopSelf();
				PowerHelper.releaseWakeLock(WAKELOCK_NAME);

				// Unlike ACTION_CANCEL_TRACK, this path also broadcasts the non-silent clear-alert
				// action.
				broadcastClearAlert(false);
			}
			else if(intent.getAction().equals(ACTION_GET_TRACK_INFO))
			{
				broadcastTrackerInfo(intent);
			}
			else if(intent.getAction().equals(ACTION_EXPORT_DATA))
			{
				exportData(intent);
			}
			else if(intent.getAction().equals(ACTION_IMPORT_DATA))
			{
				importData(intent.getStringExtra("data"));
			}
		}

		// With START_NOT_STICKY the system does not recreate the service after killing it, so
		// tracking ends until a new intent arrives.
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onDestroy()
	{
		Logger.debug("#: destroying service..");
		super.onDestroy();
	}

	private Notification generateServiceNotification()
	{
		Intent launchIntent = new Intent(this, MainActivity.class);
		launchIntent.setAction(Intent.ACTION_VIEW + NOTIFICATION_ID);
		// MainActivity reads this extra to choose the screen it opens when the notification is
		// tapped.
		launchIntent.putExtra("homeScreen", "track_details");

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent,
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0);

		Intent serviceIntent = new Intent(this, JourneyTrackerService.class);
		serviceIntent.setAction(ACTION_CANCEL_TRACK_AND_FEEDBACK);

		// FLAG_UPDATE_CURRENT lets a rebuilt notification reuse the existing matching
		// PendingIntent, and FLAG_IMMUTABLE is only available from M onward.
		PendingIntent cancelPendingIntent = PendingIntent.getService(this, 0, serviceIntent,
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
						: PendingIntent.FLAG_UPDATE_CURRENT);

		BusStop stop = DataMall.getBusStop(getApplicationContext(), journeyTrackerInfo.getDestinationBusStopId());
		String destinationTitle = (stop != null) ? stop.getTitle() : "";

		// Requires a non-null tracker, which holds because this runs only after monitor assigns
		// it. With no info the text names just the destination; with 3 stops it uses the plural
		// label and distance; with 1 stop the singular; with 0 stops only the distance.
		JourneyTrackerModel.StopsAndDistanceInfo stopsDistanceInfo = tracker.getStopsAndDistanceToDestination();
		String distInfo = stopsDistanceInfo != null ?
				(stopsDistanceInfo.stops > 0 ? String.format(getString(R.string.label_n_to_m_with_dist),
						stopsDistanceInfo.stops, getString(stopsDistanceInfo.stops > 1 ? R.string.label_stops : R.string.label_stop),
						LocationHelper.displayDistance(stopsDistanceInfo.distance), destinationTitle) :
						String.format(getString(R.string.label_n_to_m),
								LocationHelper.displayDistance(stopsDistanceInfo.distance), destinationTitle)) :
				String.format(getString(R.string.label_dest_n), destinationTitle);

		String title = getText(R.string.app_name).toString();
		String msg = String.format(getString(R.string.msg_tracking_journey), distInfo);

		NotificationHelper.ensureNotificationChannel(this, NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME_RESOURCE_ID);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(title)
				.setContentText(msg)
				.setContentIntent(contentIntent)
				.addAction(R.mipmap.default_icon_close, getString(R.string.action_cancel_tracking_and_alert), cancelPendingIntent)
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				.setAutoCancel(false);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			builder.setPriority(NotificationManager.IMPORTANCE_HIGH);
		else
			builder.setPriority(NotificationCompat.PRIORITY_HIGH);

		return builder.build();
	}

	private Notification generateAlertNotification()
	{
		BusStop stop = DataMall.getBusStop(getApplicationContext(), journeyTrackerInfo.getDestinationBusStopId());
		String destinationTitle = (stop != null) ? stop.getTitle() : "";

		String title = String.format(getString(R.string.msg_you_are_arriving_n), destinationTitle);
		String msg = getString(R.string.msg_wake_up);

		Intent serviceIntent = new Intent(this, JourneyTrackerService.class);
		serviceIntent.setAction(ACTION_CANCEL_TRACK);

		// Used for both the tap and the dismiss button, so either sends CANCEL_TRACK, which stops
		// the service without the feedback broadcast.
		PendingIntent dismissIntent = PendingIntent.getService(this, 0, serviceIntent,
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0);

		NotificationHelper.ensureNotificationChannel(this, NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME_RESOURCE_ID);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(msg)
				.setContentText(title)
				.setContentIntent(dismissIntent)
				.addAction(R.mipmap.default_icon_close, getString(R.string.action_dismiss), dismissIntent)
				.setOngoing(true)
				.setAutoCancel(false);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			builder.setPriority(NotificationManager.IMPORTANCE_HIGH);
		else
			builder.setPriority(NotificationCompat.PRIORITY_HIGH);

		return builder.build();
	}

	private NotificationManager getNotificationManager()
	{
		return (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
	}

	private void refreshServiceNotification()
	{
		getNotificationManager().notify(NOTIFICATION_ID, generateServiceNotification());
	}

	public void monitor(JourneyTrackerInfo info)
	{
		Logger.debug("#: tracker info: %s", info);

		// The arrival callback and the wake lock are set up only when a new tracker is created;
		// the else branch reuses both.
		if(tracker == null)
		{
			// start and set up the tracker (this tracker will be re-used)
			tracker = new JourneyTracker(this, info, () ->
			{
				// alert when almost at or arrived at destination
				cancelNotification();  // remove service notification
				// Posting under the same id shows the alert in place of the cleared tracking
				// notification.
				getNotificationManager().notify(NOTIFICATION_ID, generateAlertNotification());

				// Monitoring stops after a 200 ms delay rather than inside the callback; the null
				// check covers a cancel that clears tracker during that delay.
				new Handler().postDelayed(() ->
				{
					// stop the monitoring and location request
					if(tracker != null)
						tracker.stopMonitoring();

				}, 200);

				AlarmHelper.start(this);

				// Passing true selects ACTION_CLEAR_ALERT_SILENT.
				broadcastClearAlert(true);
			});

			Logger.debug("#: starting foreground notification");

			PowerHelper.acquireWakeLock(getApplicationContext(), WAKELOCK_NAME);
			// Promotes the service to the foreground with the tracking notification under the same
			// id that later refreshes update.
			startForeground(NOTIFICATION_ID, generateServiceNotification());
		}
		else
		{
			// update existing tracker configuration and notification..
			Logger.debug("#: refresh journey info and notification");

			// Monitoring is stopped before the info is swapped, and it restarts at the end of this
			// method.
			tracker.stopMonitoring();
			tracker.setJourneyTrackerInfo(info);

			refreshServiceNotification();
		}

		// Registered on every call, in both branches, so each location update rebuilds the
		// tracking text.
		tracker.onLocationUpdate(() -> refreshServiceNotification());
		tracker.startMonitoring();
	}

	public void cancelNotification()
	{
		Logger.debug("#: cancelling notification..");
		getNotificationManager().cancel(NOTIFICATION_ID);
	}

	public void cancelMonitor()
	{
		Logger.debug("#: cancelling monitoring..");

		if(tracker != null)
		{
			tracker.stopMonitoring();
			tracker = null;
		}

		// Runs even when no tracker exists, so cancelling also silences an alarm left over from an
		// arrival.
		AlarmHelper.stop();
	}

	public void broadcastTrackerInfo(Intent requestIntent)
	{
		Logger.debug("#: broadcasting tracker info..");

		Intent intent = new Intent();
		intent.setAction(ACTION_GET_TRACK_INFO);

		// When nothing is being tracked, the reply carries only the action with no journey extras.
		if(journeyTrackerInfo != null)
			journeyTrackerInfo.setIntent(intent);

		BroadcastServer.replyMessage(this, intent, requestIntent);
	}

	public void broadcastClearAlert(boolean silent)
	{
		Logger.debug("#: broadcasting clear alert..");

		Intent intent = new Intent();
		intent.setAction(silent ? ACTION_CLEAR_ALERT_SILENT : ACTION_CLEAR_ALERT);

		BroadcastServer.sendMessage(this, intent);
	}

	private void exportData(Intent requestIntent)
	{
		Logger.debug("#: exporting data..");

		Intent intent = new Intent();
		intent.setAction(ACTION_EXPORT_DATA);
		// The reply's data extra is null when no journey is being tracked.
		intent.putExtra("data", journeyTrackerInfo != null ? journeyTrackerInfo.getJSON().toString() : null);

		BroadcastServer.replyMessage(this, intent, requestIntent);
	}

	private void importData(String data)
	{
		Logger.debug("#: importing data: %s", data);

		if(data != null)
		{
			try
			{
				// Parsing happens before teardown, so malformed JSON throws into the catch and
				// leaves any current tracking untouched.
				JourneyTrackerInfo info = JourneyTrackerInfo.fromJSON(new JSONObject(data));

				if(tracker != null)
				{
					cancelMonitor();
					cancelNotification();

					PowerHelper.releaseWakeLock(WAKELOCK_NAME);
				}

				journeyTrackerInfo = info;
				monitor(journeyTrackerInfo);
			}
			catch (Exception ex)
			{
				Logger.error(ex);
			}
		}
	}
}
