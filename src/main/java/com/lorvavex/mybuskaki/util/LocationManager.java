/*
 * Keeps one best-known location for the app and delivers it to registered listeners. Fixes come
 * from the fused provider whenever Google Play services is available, otherwise from the platform
 * GPS and network providers. Every source reports to a LocationHandler, which keeps a new fix only
 * if chooseBetterLocation prefers it, persists it through Preferences and pushes it to the queue
 * of requesters. Persistent requesters are added by startLocationUpdates and get every accepted
 * fix until stopLocationUpdates clears the queue. One-time requesters from requestLatestLocation
 * show a progress dialog and are removed after one delivery, on the next accepted fix or from a
 * one-second timer that exists only between start and stop.
 */
package com.lorvavex.mybuskaki.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.lorvavex.mybuskaki.MainActivity;
import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.Configurations;
import com.lorvavex.mybuskaki.domain.Preferences;
import com.lorvavex.mybuskaki.ui.dialogs.CheckLocationDialog;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class LocationManager {

	private final Context context;

	// google location provider
	private LocationHandler googleListener = null;

	// android location provider
	private LocationHandler networkListener = null;
	/**
	 * Each platform listener is set only if its provider was enabled when updates started.
	 */
	private LocationHandler gpsListener = null;

	/**
	 * Touched from the main looper through provider callbacks and from the timer thread, so every
	 * access also holds this queue's monitor, which keeps iteration and removal atomic across the
	 * two threads.
	 */
	private final ConcurrentLinkedQueue<LocationRequester> locationRequesters = new ConcurrentLinkedQueue<>();

	/**
	 * The best fix since updates started or since the last availability change. Null means none
	 * yet, and then the next fix is accepted whatever its age or accuracy.
	 */
	private Location latestLocation;
	private boolean journeyTracking;

	/**
	 * Lets each start and stop method run only from the opposite state.
	 */
	private boolean listening;

	/**
	 * At most one dialog, shared by every pending one-time requester and dismissed when the first
	 * of them is answered.
	 */
	private CheckLocationDialog progressDialog;

	private Timer timer;

	/**
	 * Used as both interval and fastest interval for the fused request, and as the minimum time
	 * for the platform providers.
	 */
	private long locationRequestInterval;
	private float locationRequestSmallestDisplacement;

	public static final int HINT_NORMAL_SENSITIVITY = 1;
	public static final int HINT_HIGH_SENSITIVITY = 2;

	public LocationManager(Context context) {
		this.context = context;

		locationRequestSmallestDisplacement = Configurations.getLocationRequestSmallestDisplacement();
		locationRequestInterval = Configurations.getLocationRequestInterval();

		journeyTracking = false;
		listening = false;
	}

	public LocationManager(Context context, boolean journeyTracking) {
		this.context = context;
		this.journeyTracking = journeyTracking;

		// Journey-tracking mode uses its own interval and displacement, the same values
		// enableJourneyTracking switches to.
		locationRequestSmallestDisplacement = journeyTracking ? Configurations.getJourneyTrackerLocationRequestSmallestDisplacement() : Configurations.getLocationRequestSmallestDisplacement();
		locationRequestInterval = journeyTracking ? Configurations.getJourneyTrackerLocationRequestInterval() : Configurations.getLocationRequestInterval();

		listening = false;
	}

	/**
	 * With latestLocation present, the listener is answered at once. Otherwise a one-time
	 * requester is queued, which is answered only while updates run. If permission is missing or
	 * both providers are off, the persisted location is returned directly.
	 */
	public void requestLatestLocation(LocationListener listener) {
		Logger.debug("#: requesting latest location..");
		if (LocationHelper.isLocationServiceAvailable(context)) {
			// check if we already have latest location
			if (hasLatestLocation()) {
				Logger.debug("#: latest location available, return latest location..");
				listener.onLocationAvailable(getLatestLocation());
			} else {
				// no latest location, therefore request for a new one
				Logger.debug("#: latest location not available, adding one time request and awaiting location update..");
				addLocationRequester(new LocationRequester(listener, true));
			}
		} else {
			// return last known location
			Logger.debug("#: location service not available, return cached location..");
			listener.onLocationAvailable(getCachedLatestLocation());
		}
	}

	/**
	 * Returns early without permission. The method registers a persistent requester and chooses
	 * high sensitivity only when fine permission is granted. It then starts the provider family
	 * that useLocationService selects and schedules the timeout check. A second call while
	 * listening only logs, and its listener is never added.
	 */
	public void startLocationUpdates(final LocationListener listener) {
		if (!LocationHelper.hasLocationAccessPermission(context)) {
			Logger.error("#: no location access permission, cannot start location updates.");
			return;
		}

		if (!listening) {
			Logger.debug("#: starting location updates ..");

			// reset current latest location
			latestLocation = null;

			// if progress dialog showing, dismiss it
			if (progressDialog != null) {
				TaskHelper.runSafe(() -> progressDialog.dismiss());
				progressDialog = null;
			}

			// add location requester without specifying service listener
			addLocationRequester(new LocationRequester(listener, false));

			// use high sensitivity when fine location access is granted
			int hint = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ? LocationManager.HINT_HIGH_SENSITIVITY : LocationManager.HINT_NORMAL_SENSITIVITY;

			// start listening location update
			if (useLocationService())
				startLocationUpdatesInLocationService(hint);
			else
				startLocationUpdatesInLocationAPI(hint);

			// to check pending location requests for timeout
			timer = new Timer();
			// The first check runs after one second and then every second. It runs on the timer's
			// own thread, which is why processTimeoutRequesters posts listener calls to the UI
			// thread.
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					processTimeoutRequesters();
				}
			}, 1000L, 1000L);

			// Set even when provider registration failed, because the start helpers log those
			// failures instead of throwing.
			listening = true;
		} else
			Logger.error("#: location update already started");
	}

	/**
	 * Follows the same sequence, but the requester also carries a service listener, which
	 * processRequesters(boolean) tells about provider availability changes.
	 */
	public void startLocationUpdates(LocationServiceListener serviceListener, LocationListener locationListener) {
		if (!LocationHelper.hasLocationAccessPermission(context)) {
			Logger.error("#: no location access permission, cannot start location updates.");
			return;
		}

		if (!listening) {
			Logger.debug("#: starting location updates ..");

			// reset current latest location
			latestLocation = null;

			// if progress dialog showing, dismiss it
			if (progressDialog != null) {
				TaskHelper.runSafe(() -> progressDialog.dismiss());
				progressDialog = null;
			}

			// add location requester by specifying service listener
			addLocationRequester(new LocationRequester(serviceListener, locationListener));

			// use high sensitivity when fine location access is granted
			int hint = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ? LocationManager.HINT_HIGH_SENSITIVITY : LocationManager.HINT_NORMAL_SENSITIVITY;

			// start listening location update
			if (useLocationService())
				startLocationUpdatesInLocationService(hint);
			else
				startLocationUpdatesInLocationAPI(hint);

			// to check pending location requests for timeout
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					processTimeoutRequesters();
				}
			}, 1000L, 1000L);

			listening = true;
		} else
			Logger.error("#: location update already started");
	}

	/**
	 * Dismisses the dialog, clears every requester, unregisters the providers, clears
	 * latestLocation and cancels the timer. Pending one-time requests are dropped without being
	 * answered.
	 */
	public void stopLocationUpdates() {
		if (listening) {
			Logger.debug("#: stopping location updates ..");

			// stop progress dialog
			if (progressDialog != null) {
				TaskHelper.runSafe(() -> progressDialog.dismiss());
				progressDialog = null;
			}

			// clear requesters
			clearLocationRequesters();

			// stop listen location update
			if (useLocationService())
				stopLocationUpdatesInLocationService();
			else
				stopLocationUpdatesInLocationAPI();

			latestLocation = null;
			// cancel timer
			if (timer != null) {
				try {
					timer.cancel();
				} catch (Exception e) {
					Logger.error(e);
				}
				timer = null;
			}

			listening = false;
		} else
			Logger.error("#: location update not started");
	}

	/**
	 * Does nothing when tracking is already on. Otherwise it swaps in the journey-tracker interval
	 * and displacement and re-registers the providers.
	 */
	public void enableJourneyTracking() {
		if (!journeyTracking) {
			locationRequestSmallestDisplacement = Configurations.getJourneyTrackerLocationRequestSmallestDisplacement();
			locationRequestInterval = Configurations.getJourneyTrackerLocationRequestInterval();
			journeyTracking = true;

			restartLocationUpdates();
		}
	}

	public void disableJourneyTracking() {
		if (journeyTracking) {
			locationRequestSmallestDisplacement = Configurations.getLocationRequestSmallestDisplacement();
			locationRequestInterval = Configurations.getLocationRequestInterval();
			journeyTracking = false;

			restartLocationUpdates();
		}
	}

	/**
	 * Due to configuration change, such as journey tracking
	 */
	public void restartLocationUpdates() {
		Logger.debug("#: restarting location services ..");

		// use high sensitivity when fine location access is granted
		int hint = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ? LocationManager.HINT_HIGH_SENSITIVITY : LocationManager.HINT_NORMAL_SENSITIVITY;

		if (useLocationService()) {
			stopLocationUpdatesInLocationService();
			startLocationUpdatesInLocationService(hint);
		} else {
			stopLocationUpdatesInLocationAPI();
			startLocationUpdatesInLocationAPI(hint);
		}
	}

	/**
	 * Falls back to the location persisted by the last accepted fix.
	 */
	public Location getLocation() {
		return latestLocation == null ? getCachedLatestLocation(context) : latestLocation;
	}

	/**
	 * A one-time requester opens the dialog only if none is showing. In that case the context must
	 * be a MainActivity for the cast to succeed.
	 */
	private void addLocationRequester(LocationRequester locationRequester) {
		synchronized (locationRequesters) {
			locationRequesters.add(locationRequester);
			if (locationRequester.oneTime && progressDialog == null) {
				Logger.debug("#: showing progress dialog..");
				progressDialog = new CheckLocationDialog();
				progressDialog.show(((MainActivity) context).getSupportFragmentManager(), "progressDialog");
			}
		}
	}

	private void clearLocationRequesters() {
		synchronized (locationRequesters) {
			locationRequesters.clear();
		}
	}

	/**
	 * Only requesters with a service listener are told, and none is removed. With an Activity
	 * context each call is posted to the UI thread inside its own try/catch, so one failing
	 * listener does not stop the rest.
	 */
	private void processRequesters(boolean locationServiceEnabled) {
		synchronized (locationRequesters) {
			for (LocationRequester requester : locationRequesters) {
				if (requester.locationServiceListener != null) {
					if (context instanceof Activity)
						((Activity) context).runOnUiThread(() -> {
							try {
								if (locationServiceEnabled)
									requester.locationServiceListener.onLocationServiceEnabled();
								else
									requester.locationServiceListener.onLocationServiceDisabled();
							} catch (Exception e) {
								Logger.error(e);
							}
						});
					else {
						TaskHelper.runSafe(() -> {
							if (locationServiceEnabled)
								requester.locationServiceListener.onLocationServiceEnabled();
							else
								requester.locationServiceListener.onLocationServiceDisabled();
						});
					}
				}
			}
		}
	}

	/**
	 * Every requester with a location listener gets the fix, and one-time ones are removed
	 * afterwards. Provider callbacks arrive on the main looper, so the dialog is dismissed
	 * directly here.
	 */
	private void processRequesters(final Location location) {
		synchronized (locationRequesters) {
			Iterator<LocationRequester> iterator = locationRequesters.iterator();
			while (iterator.hasNext()) {
				LocationRequester requester = iterator.next();
				if (requester.locationListener != null) {
					if (context instanceof Activity)
						((Activity) context).runOnUiThread(() -> {
							try {
								requester.locationListener.onLocationAvailable(location);
							} catch (Exception e) {
								Logger.error(e);
							}
						});
					else {
						TaskHelper.runSafe(() -> {
							requester.locationListener.onLocationAvailable(location);
						});
					}
					if (requester.oneTime) {
						if (progressDialog != null) {
							Logger.debug("#: closing progress dialog..");
							progressDialog.dismiss();
							progressDialog = null;
						}
						iterator.remove();
					}
				}
			}
		}
	}

	/**
	 * Runs once a second on the timer thread. A one-time requester is answered with latestLocation
	 * if a fix has arrived. Otherwise, once its deadline passes, it gets the persisted location
	 * together with an error snackbar. For example, a requester made at time t with a 5000 ms
	 * request timeout is answered at the first tick after t + 5000, up to a second late.
	 */
	private void processTimeoutRequesters() {
		synchronized (locationRequesters) {
			Iterator<LocationRequester> iterator = locationRequesters.iterator();
			while (iterator.hasNext()) {
				LocationRequester requester = iterator.next();
				if (requester.oneTime && requester.locationListener != null) {
					if (latestLocation != null) { // process with latest location
						if (context instanceof Activity)
							((Activity) context).runOnUiThread(() -> {
								try {
									requester.locationListener.onLocationAvailable(latestLocation);
								} catch (Exception e) {
									Logger.error(e);
								}
							});
						else {
							TaskHelper.runSafe(() -> {
								requester.locationListener.onLocationAvailable(latestLocation);
							});
						}
						if (progressDialog != null) {
							Logger.debug("#: closing progress dialog..");
							final CheckLocationDialog dialog = progressDialog;
							((Activity) context).runOnUiThread(() -> dialog.dismiss());
							progressDialog = null;
						}
						iterator.remove();
					} else {
						// timeout?
						if (requester.timeout < System.currentTimeMillis()) {
							Logger.warn("#: location request timeout after %dms, returning cached location..", Configurations.getLocationRequestTimeout());
							if (context instanceof Activity)
								((Activity) context).runOnUiThread(() -> {
									try {
										requester.locationListener.onLocationAvailable(getCachedLatestLocation());
									} catch (Exception e) {
										Logger.error(e);
									}
								});
							else {
								TaskHelper.runSafe(() -> {
									requester.locationListener.onLocationAvailable(getCachedLatestLocation());
								});
							}
							if (progressDialog != null) {
								Logger.debug("#: closing progress dialog..");
								final CheckLocationDialog dialog = progressDialog;
								((Activity) context).runOnUiThread(() -> {
									SnackbarHelper.show((Activity) context, R.string.msg_checking_current_location_error);
									dialog.dismiss();
								});
								progressDialog = null;
							}
							iterator.remove();
						}
					}
				}
			}
		}
	}

	/**
	 * HINT_HIGH_SENSITIVITY maps to high-accuracy priority and any other value to balanced power.
	 * Any exception is logged and swallowed.
	 */
	private void startLocationUpdatesInLocationService(int sensitivity) {
		try {
			Logger.debug("#: starting google location updates (sensitivity: %s)..", sensitivity == HINT_HIGH_SENSITIVITY ? "high" : "normal");

			// if google listener not created, then we create google listener
			if (googleListener == null)
				googleListener = new LocationHandler();

			LocationRequest locationRequest = LocationRequest.create();
			locationRequest.setPriority(sensitivity == HINT_HIGH_SENSITIVITY ? LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
			locationRequest.setInterval(locationRequestInterval);
			locationRequest.setFastestInterval(locationRequestInterval);
			locationRequest.setSmallestDisplacement(locationRequestSmallestDisplacement);

			FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(context);
			// Callbacks arrive on the main looper, the same thread the platform listeners use, so
			// processLocation calls from different sources never overlap.
			locationClient.requestLocationUpdates(locationRequest, googleListener, Looper.getMainLooper());
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	private void stopLocationUpdatesInLocationService() {
		try {
			Logger.debug("#: stopping google location updates..");
			if (googleListener != null) {
				FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(context);
				locationClient.removeLocationUpdates(googleListener);
				// Nulling the handler makes the next start build a fresh one.
				googleListener = null;
			}
		} catch (Exception e) {
			Logger.error("#: fail to remove google location update: %s", e.getMessage());
		}
	}

	/**
	 * GPS is registered when the network provider is off or high sensitivity is asked for, and
	 * only if GPS itself is enabled. Network is registered whenever it is enabled. For example,
	 * high sensitivity with both providers on registers both, normal sensitivity with network on
	 * registers network only, and normal sensitivity with network off falls back to GPS. Fixes
	 * from both go through the same chooseBetterLocation.
	 */
	private void startLocationUpdatesInLocationAPI(int sensitivity) {
		try {
			android.location.LocationManager locationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

			// register listener for gps location
			if (!locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER) || sensitivity == HINT_HIGH_SENSITIVITY) {
				if (locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
					Logger.debug("#: adding gps listener..");
					gpsListener = new LocationHandler();
					try {
						locationManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, locationRequestInterval, locationRequestSmallestDisplacement, gpsListener, Looper.getMainLooper());
					} catch (SecurityException se) {
						Logger.error("#: fail to register listener for gps location updates: %s", se.getMessage());
					}
				}
			}

			// register listener for network location
			if (locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {
				Logger.debug("#: adding network listener..");
				networkListener = new LocationHandler();
				try {
					locationManager.requestLocationUpdates(android.location.LocationManager.NETWORK_PROVIDER, locationRequestInterval, locationRequestSmallestDisplacement, networkListener, Looper.getMainLooper());
				} catch (SecurityException se) {
					Logger.error("#: fail to register listener for network location updates: %s", se.getMessage());
				}
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Removes and nulls each listener that was registered and skips null ones, so a repeated call
	 * does nothing.
	 */
	private void stopLocationUpdatesInLocationAPI() {
		try {
			Logger.debug("#: stopping google location updates..");
			android.location.LocationManager locationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (gpsListener != null) {
				Logger.debug("#: removing gps listener..");
				locationManager.removeUpdates(gpsListener);
				gpsListener = null;
			}

			if (networkListener != null) {
				Logger.debug("#: removing network listener..");
				locationManager.removeUpdates(networkListener);
				networkListener = null;
			}
		} catch (Exception e) {
			Logger.error("#: fail to remove google location update: %s", e.getMessage());
		}
	}

	public Location getLatestLocation() {
		return latestLocation;
	}

	public boolean hasLatestLocation() {
		return latestLocation != null;
	}

	/**
	 * Determines whether one Location reading is better than the current Location fix
	 *
	 * @param currentBestLocation The current Location fix, to which you want to compare the new one
	 * @param newLocation         The new Location that you want to evaluate
	 */
	private Location chooseBetterLocation(Location newLocation, Location currentBestLocation) {
		// A new location is always better than no location
		if (currentBestLocation == null)
			return newLocation;

		if (newLocation == null)
			return currentBestLocation;

		// Check whether the new location fix is newer or older
		long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
		// Times are in milliseconds, and one minute is the threshold in both directions.
		boolean isSignificantlyNewer = timeDelta > 60000L;
		boolean isSignificantlyOlder = timeDelta < -60000L;
		boolean isNewer = timeDelta > 0;

		// If it's been more than a minute since the current location, use the new location
		if (isSignificantlyNewer)
			return newLocation;

		if (isSignificantlyOlder)
			return currentBestLocation;

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (newLocation.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		// Example: the current fix is 10 m accurate, and a new 150 m fix comes 30 s later. That is
		// not significantly newer, and a delta of 140 is less accurate but within 200, so the new
		// fix wins only if both share a provider. Arriving 61 s later, it would win outright.
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Determine location quality using a combination of timeliness and accuracy
		return isMoreAccurate ||
				(isNewer && !isLessAccurate) ||
				(isNewer && !isSignificantlyLessAccurate && isSameProvider(newLocation.getProvider(), currentBestLocation.getProvider()))
				? newLocation : currentBestLocation;
	}

	/**
	 * Two null providers count as the same.
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null)
			return provider2 == null;
		return provider1.equals(provider2);
	}

	/**
	 * Asked afresh on every start, stop and restart rather than stored.
	 */
	private boolean useLocationService() {
		return LocationHelper.isGooglePlayServicesAvailable(context);
	}

	/**
	 * Static, so code without a LocationManager instance can read the persisted fix.
	 */
	public static Location getCachedLatestLocation(Context context) {
		return Preferences.getLastKnownLocation(context);
	}

	private Location getCachedLatestLocation() {
		return Preferences.getLastKnownLocation(context);
	}

	private void updateLastLocationToDB(Location location) {
		// update last known location
		Preferences.setLastKnownLocation(context, location);
	}

	/**
	 * Persistent requesters get a timeout of 0, which is never read, because only one-time
	 * requesters are checked for a deadline.
	 */
	private static class LocationRequester {
		private final LocationServiceListener locationServiceListener;
		private final LocationListener locationListener;
		private final boolean oneTime;
		private final long timeout;

		private LocationRequester(LocationListener locationListener, boolean oneTime) {
			this.locationServiceListener = null;
			this.locationListener = locationListener;
			this.oneTime = oneTime;
			this.timeout = oneTime ? System.currentTimeMillis() + Configurations.getLocationRequestTimeout() : 0;
		}

		private LocationRequester(LocationServiceListener locationServiceListener, LocationListener locationListener) {
			this.locationServiceListener = locationServiceListener;
			this.locationListener = locationListener;
			this.oneTime = false;
			this.timeout = 0;
		}
	}

	/**
	 * One class serves both APIs. The fused provider calls onLocationResult and
	 * onLocationAvailability, and the platform providers call onLocationChanged and the provider
	 * enabled and disabled callbacks.
	 */
	private class LocationHandler extends LocationCallback implements android.location.LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			// for android location module
			processLocation(location);
		}

		/**
		 * A result may batch several fixes, and each is judged in order against the current best.
		 */
		@Override
		public void onLocationResult(LocationResult locationResult) {
			// for google location module
			for (Location location : locationResult.getLocations())
				processLocation(location);
		}

		@Override
		public void onLocationAvailability(LocationAvailability locationAvailability) {
			processLocationAvailability(locationAvailability.isLocationAvailable());
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {
			processLocationAvailability(true);
		}

		@Override
		public void onProviderDisabled(String provider) {
			processLocationAvailability(false);
		}

		/**
		 * chooseBetterLocation returns one of its own arguments, so reference inequality means the
		 * new fix won. The winner is persisted before requesters see it.
		 */
		private void processLocation(Location location) {
			if (location != null) {
				Logger.debug("#: new location available ..");
				// better location?
				Location betterLoc = chooseBetterLocation(location, latestLocation);
				if (betterLoc != latestLocation) {
					Logger.debug("#: updating latest location: acc=%.2fm", location.getAccuracy());
					updateLastLocationToDB(location);
					latestLocation = location;
					// process requesters
					processRequesters(location);
				}
			}
		}

		/**
		 * Clearing latestLocation makes the next fix be accepted unconditionally, and
		 * requestLatestLocation then stops serving a fix from before the change.
		 */
		private void processLocationAvailability(boolean locationAvailable) {
			latestLocation = null;
			processRequesters(locationAvailable);
		}
	}

	/**
	 * Called on the UI thread when the context is an Activity, otherwise through
	 * TaskHelper.runSafe.
	 */
	public interface LocationServiceListener {
		void onLocationServiceDisabled();

		void onLocationServiceEnabled();
	}

	/**
	 * May receive the persisted location instead of a fresh fix, on timeout or when location
	 * services are off.
	 */
	public interface LocationListener {
		void onLocationAvailable(Location location);
	}
}
