/*
 * Reports user properties to Firebase Analytics: display preferences, location tracking state,
 * counts read from the preference database and the bus info database date. initialize must run
 * first because it stores the shared static instance; setUserDemography returns without doing
 * anything while that instance is null. Every step catches its own exceptions and logs them, so
 * analytics failures never reach callers.
 */
package com.lorvavex.mybuskaki.domain;

import android.content.Context;
import android.database.Cursor;

import com.lorvavex.mybuskaki.util.DBHelper;
import com.lorvavex.mybuskaki.util.Logger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;

public class Analytics {

    /**
     * Null until initialize succeeds.
     */
    private static FirebaseAnalytics fa;

    public static void initialize(Context context){
        try {
            Logger.debug("#: initializing..");
            fa = FirebaseAnalytics.getInstance(context);
            // Properties are pushed as soon as the instance exists, so a single initialize call
            // also reports them.
            setUserDemography(context);
        } catch (Exception e){
            Logger.error("#: error initializing analytics: %s",e.getMessage());
        }
    }

    public static void setUserDemography(Context context){
        if (fa == null) return;
        try{
            fa.setUserProperty("theme",Preferences.getTheme(context));
            fa.setUserProperty("home_screen",Preferences.getHomeScreen(context));
            fa.setUserProperty("arr_view",Preferences.getViewSelection(context));
            fa.setUserProperty("arr_timing_refresh_rate",Preferences.getArrivalTimingRefreshRate(context));
            fa.setUserProperty("location_tracking",Preferences.isLocationTrackingEnabled(context)?"enabled":"disabled");
            fa.setUserProperty("journey_count",String.valueOf(Analytics.getJourneyCount(context)));
            fa.setUserProperty("filter_count",String.valueOf(Analytics.getFilterCount(context)));
            fa.setUserProperty("bookmark_count",String.valueOf(Analytics.getBookmarkCount(context)));
            // An exception while setting any property skips only the ones after it; properties
            // already set stay set.
            fa.setUserProperty("database_date",new SimpleDateFormat("yyyy-MM-dd").format(DBHelper.getBusInfoDatabaseDate(context)));
        } catch (Exception e){
            Logger.error(e);
        }
    }

    /**
     * Counts each journey once however many stops it has, e.g. rows (1,a), (1,b), (2,c) give 2;
     * returns 0 if the query fails.
     */
    private static int getJourneyCount(Context context){
        int journeyCount = 0;
        try {
            Cursor cursor = DBHelper.getPreferenceDatabase(context).rawQuery("select count(distinct journey_id) from journey_bus_stop",null);
            // An aggregate count query always returns exactly one row, so one move reaches the
            // result.
            cursor.moveToNext();
            journeyCount = cursor.getInt(0);
            cursor.close();
        }catch (Exception e){
            Logger.error(e);
        }
        return journeyCount;
    }

    /**
     * Only rows whose data column holds a value are counted; returns 0 on failure.
     */
    private static int getFilterCount(Context context){
        int filterCount = 0;
        try {
            Cursor cursor = DBHelper.getPreferenceDatabase(context).rawQuery("select count(*) from pref_bus_stop where data is not null",null);
            cursor.moveToNext();
            filterCount = cursor.getInt(0);
            cursor.close();
        }catch (Exception e){
            Logger.error(e);
        }
        return filterCount;
    }

    /**
     * Counts every bookmark row; returns 0 on failure.
     */
    private static int getBookmarkCount(Context context){
        int bookmarkCount = 0;
        try {
            Cursor cursor = DBHelper.getPreferenceDatabase(context).rawQuery("select count(*) from bookmark",null);
            cursor.moveToNext();
            bookmarkCount = cursor.getInt(0);
            cursor.close();
        }catch (Exception e){
            Logger.error(e);
        }
        return bookmarkCount;
    }
}
