/*
 * Reads typed values from a JSONObject and returns a given default, or null, instead of throwing
 * when a key is missing or its value cannot be converted. Dates are parsed with two shared formats
 * fixed to the GMT+08:00 time zone.
 */
package com.lorvavex.mybuskaki.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public final class JSONHelper {
	
	/**
	 * A value without a colon gets defaultTime appended, so a "yyyy-MM-dd" value with defaultTime
	 * "08:30" is parsed as that day at 08:30. With no defaultTime it is parsed as the start of
	 * that day. Any parse failure returns null.
	 */
	public static Date getDate(final JSONObject jo, final String name, final String defaultTime) {
		if (jo.has(name)) {
			try {
				String dt = jo.getString(name);
				if (dt == null) {
					return null;
				}
				if (defaultTime != null && !dt.contains(":")) {
					dt += " " + defaultTime;
				}
				// The colon test picks the format: values with a time use "yyyy-MM-dd HH:mm", the
				// others the date-only format.
				if (dt.contains(":")) {
					return datetimeFormat.parse(dt);
				} else {
					return dateFormat.parse(dt);
				}
			} catch (Exception e) {
				return null;
			}
		} else {
			return null;
		}
	}
	
	public static String getString(final JSONObject jo, final String name) {
		return JSONHelper.getString(jo, name, null);
	}
	
	/**
	 * Returns defaultValue both when the key is absent and when getString throws.
	 */
	public static String getString(final JSONObject jo, final String name, final String defaultValue) {
		if (jo.has(name)) {
			try {
				return jo.getString(name);
			} catch (Exception e) {
				return defaultValue;
			}
		} else {
			return defaultValue;
		}
	}

	/**
	 * Same pattern as getString: a missing key or a value that cannot convert to int gives
	 * defaultValue.
	 */
	public static int getInt(final JSONObject jo, final String name, final int defaultValue) {
		if (jo.has(name)) {
			try {
				return jo.getInt(name);
			} catch (Exception e) {
				return defaultValue;
			}
		} else {
			return defaultValue;
		}
	}

	public static long getLong(final JSONObject jo, final String name, final long defaultValue) {
		if (jo.has(name)) {
			try {
				return jo.getLong(name);
			} catch (Exception e) {
				return defaultValue;
			}
		} else {
			return defaultValue;
		}
	}

	public static boolean getBoolean(final JSONObject jo, final String name, final boolean defaultValue) {
		if (jo.has(name)) {
			try {
				return jo.getBoolean(name);
			} catch (Exception e) {
				return defaultValue;
			}
		} else {
			return defaultValue;
		}
	}

	/**
	 * Both formats are static and shared by every call.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	static {
		// set timezone GMT+0800
		try {
			// A fixed zone makes parsed instants independent of the device's time zone, so the
			// same text gives the same Date everywhere.
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0800"));
			datetimeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0800"));
		} catch (Exception e) {
			// ignore
		}
	}

}
