/*
 * Computes great-circle distances between coordinates with the spherical law of cosines, returning
 * whole meters, and converts distance strings and meter counts to and from display text. It also
 * wraps the checks the location code runs before listening: whether coarse or fine location
 * permission is granted, whether the GPS or network provider is switched on, and whether Google
 * Play services is ready.
 */
package com.lorvavex.mybuskaki.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/*
	Simple class to calculate the distance between two points using the latitude/longitude.
	Default is in miles.
 */
public final class LocationHelper {

	/**
	 * Asks distance() for kilometers and multiplies by 1000, so the result is rounded meters. A
	 * null location throws inside the try and yields Integer.MAX_VALUE - 1, which is larger than
	 * any real distance this can return.
	 */
	public static int computeDistance(Location location, Location nextLoc) {
		int dis;
		try {
			dis = (int) Math.round(distance(location.getLatitude(), location.getLongitude(), nextLoc.getLatitude(), nextLoc.getLongitude(), 'K') * 1000.0);
		} catch (Exception e) {
			// fall back to a very large distance on failure
			dis = Integer.MAX_VALUE - 1;
		}

		return dis;

	}

	private static double distance(double lat1, double lon1, double lat2, double lon2, char unit) {
		double theta = lon1 - lon2;
		// Central angle between the two points, with theta as the longitude difference.
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
		dist = Math.acos(dist);
		dist = rad2deg(dist);
		// Degrees times 60 gives nautical miles and times 1.1515 gives statute miles, about 69.09
		// miles per degree. Two points one degree of latitude apart on one meridian give 69.09
		// miles, then 111.19 km with 'K'. Any unit other than 'K' or 'N' stays in miles.
		dist = dist * 60 * 1.1515;
		if (unit == 'K') {
			dist = dist * 1.609344;
		} else if (unit == 'N') {
			dist = dist * 0.8684;
		}
		return (dist);
	}

	public static boolean hasLocationAccessPermission(Context context) {
		// Either grant alone is enough.
		return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Asks for both permissions in one prompt. The answer goes to the activity's permission-result
	 * callback under requestCode.
	 */
	public static void requestForPermissionIfRequired(Activity activity, int requestCode) {
		if (!hasLocationAccessPermission(activity))
			ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, requestCode);
	}

	public static boolean isLocationServiceAvailable(Context context) {
		boolean enabled = false;
		// Without permission this reports false without querying the system service.
		if (hasLocationAccessPermission(context)) {
			android.location.LocationManager locationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			enabled = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
		}
		return enabled;
	}

	public static boolean isGooglePlayServicesAvailable(Context context) {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}

	/**
	 * The result is truncated, not rounded: "1.25" gives 1250 and "0.0019" gives 1. A null string,
	 * an empty string, "-" and unparseable text all give -1.
	 */
	public static int parseDistance(String distanceKm) {
		int ret = -1;
		try {
			if (distanceKm != null && !distanceKm.isEmpty() && !distanceKm.equals("-"))
				ret = (int) (1000f * Float.parseFloat(distanceKm));
		} catch (Exception e) {
			Logger.error("#: error parsing: %s", distanceKm);
		}
		return ret;
	}

	/**
	 * Negative input, such as the -1 from parseDistance, gives an empty string. Values up to 1000
	 * inclusive show whole meters, so 1000 gives "1000m", while 1001 gives "1.0km" and 2500 gives
	 * "2.5km". The decimal separator follows the default locale.
	 */
	public static String displayDistance(int distanceM) {
		String ret = "";
		if (distanceM >= 0) {
			if (distanceM > 1000)
				ret = String.format("%.1fkm", distanceM / 1000.0);
			else
				ret = String.format("%dm", distanceM);
		}
		return ret;
	}

	/*::	This function converts decimal degrees to radians						 :*/
	private static double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	/*::	This function converts radians to decimal degrees						 :*/
	private static double rad2deg(double rad) {
		return (rad * 180.0 / Math.PI);
	}
}
