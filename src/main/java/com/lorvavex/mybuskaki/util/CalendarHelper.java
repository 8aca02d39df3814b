package com.lorvavex.mybuskaki.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class CalendarHelper {
	
	/**
	 * Check if today is a public holiday.
	 * 
	 * @param context The context.
	 * @return True if today is public holiday.
	 */
	public static boolean isPublicHoliday(final Context context) {
		boolean isHoliday = false;
		try {
			final Calendar calendar = Calendar.getInstance();
            calendar.setTime(TimeHelper.getCurrentTime());
			final int day = calendar.get(Calendar.DAY_OF_MONTH);
			// Calendar.MONTH is zero-based, so one is added to match the holiday table; March
			// gives 3.
			final int month = calendar.get(Calendar.MONTH) + 1;
            final int year = calendar.get(Calendar.YEAR);
			final SQLiteDatabase database = DBHelper.getBusInfoDatabase(context);
			// A holiday with a null year repeats on the same day and month every year.
			final String sql = "select count(*) from holiday where day=? and month=? and (year=? or year is null)";
			final Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(day), String.valueOf(month), String.valueOf(year) });
			cursor.moveToNext();
			final int count = cursor.getInt(0);
			cursor.close();
			Logger.debug("#: today (%s-%s-%s) is public holiday? %s",
                    calendar.get(Calendar.YEAR), month, day, (count > 0));
			isHoliday = count > 0;
		} catch (Exception e) {
			// ignore
		}
		// Any failure, such as a missing table or database, reports the day as not a holiday.
		return isHoliday;
	}
	
	/**
	 * Parse date from string with default value if parsing failed.
	 * 
	 * @param dateString The date string in yyyy-MM-dd format.
	 * @param defaultDate The default value to return if string cannot be parsed.
	 * @return The date parsed.
	 */
	public static Date parseDate(final String dateString, final Date defaultDate) {
		try {
			// Created once and then shared. Dates are read as midnight at GMT+08:00, which is
			// 16:00 UTC on the previous day.
			if (dateFormat == null) {
				dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0800"));
			}
			return dateFormat.parse(dateString);
		} catch (Exception e) {
			Logger.error(e);
		}
		// Null or unparsable input gives defaultDate.
		return defaultDate;
	}
	
	/**
	 * Parse date from string with default value of null if parsing failed.
	 * 
	 * @param dateString The date string in yyyy-MM-dd format.
	 * @return The date parsed or null if parsing failed.
	 */
	public static Date parseDate(final String dateString) {
		return parseDate(dateString, null);
	}
	
	private static SimpleDateFormat dateFormat = null;

}
