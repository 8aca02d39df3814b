/*
 * Stores app settings as name/value string rows in the "preference" table of the preference SQLite
 * database. Each named setting has a getter that supplies its own default and a setter, built on
 * getString and setString. getInt, getBoolean and their setters convert through text, so every
 * value is stored as a string. The last-known location is packed into one comma-separated string.
 * Per-bus-stop filters and visit times are read from the separate pref_bus_stop table. Database
 * errors are logged, and the getters then return their defaults.
 */
package com.lorvavex.mybuskaki.domain;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.lorvavex.mybuskaki.util.DBHelper;
import com.lorvavex.mybuskaki.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Preferences {

    /**
     * Values for the home-screen setting; the default is nearby_stops.
     */
    public static final String SCREEN_NEARBY_STOPS = "nearby_stops";
    public static final String SCREEN_SCAN = "scan";
    public static final String SCREEN_SEARCH = "search";
    public static final String SCREEN_BOOKMARKS = "bookmarks";
    public static final String SCREEN_RECENT = "recent";
    public static final String SCREEN_MAP = "map";
    public static final String SCREEN_JOURNEY_LISTING = "journey_listing";
    public static final String SCREEN_RELEVANT_JOURNEY = "relevant_journey";
    public static final String SCREEN_GUIDE = "guide";
    public static final String SCREEN_TRACK_DETAILS = "track_details";
    public static final String SCREEN_NEAREST_STOP = "nearest_stop";

    /**
     * Values for the refresh-rate setting, turned into milliseconds by
     * getArrivalTimingRefreshInterval.
     */
    public static final String REFRESH_RATE_HIGH = "high";
    public static final String REFRESH_RATE_MEDIUM = "medium";
    public static final String REFRESH_RATE_LOW = "low";

    /**
     * Values for the view-selection setting and the last-view-selection setting.
     */
    public static final String VIEW_SELECTION_LAST = "last";
    public static final String VIEW_SELECTION_AUTO = "auto";
    public static final String VIEW_SELECTION_LIST = "list";
    public static final String VIEW_SELECTION_QUEUE = "queue";

    /**
     * Values stored under the night-mode setting; the default is to follow the system.
     */
    public static final String NIGHTMODE_FOLLOW_SYSTEM = "system";
    public static final String NIGHTMODE_OFF = "off";
    public static final String NIGHTMODE_ON = "on";

    /**
     * These strings are the name column values in the preference table. Changing one makes any
     * value already stored under the old name unreachable.
     */
    private static final String PREF_LAST_KNOWN_LOCATION = "last_known_location";
    private static final String PREF_LAST_VIEW_SELECTION = "last_arrival_view";
    private static final String PREF_NOTICES_READ = "notices_read";
    private static final String PREF_HOME_SCREEN = "home_screen";
    private static final String PREF_VIEW_SELECTION = "arrival_view";
    private static final String PREF_NIGHT_MODE = "night_mode";
    private static final String PREF_SHOW_ARRIVAL_IN_SEPARATE_VIEW = "show_arrival_in_separate_view";
    private static final String PREF_ARRIVAL_TIMING_REFRESH_RATE = "arrival_timing_refresh_rate";
    private static final String PREF_ARRIVAL_ALERT_SCHEDULE = "arrival_alert_schedule";
    private static final String PREF_LOCATION_TRACKING_ENABLED = "location_tracking_enabled";

    private static final String PREF_THEME = "theme";
    private static final String PREF_JOURNEY_TRACKING_HISTORIES = "journey_tracking_histories";

    /**
     * Returns true when the setting has never been stored.
     */
    public static boolean isLocationTrackingEnabled(Context applicationContext) {
        return getBoolean(applicationContext, PREF_LOCATION_TRACKING_ENABLED, true);
    }

    public static void setLocationTrackingEnabled(Context applicationContext, boolean value) {
        setBoolean(applicationContext, PREF_LOCATION_TRACKING_ENABLED, value);
    }

    public static String getTheme(Context applicationContext) {
        // Defaults to ThemeManager.Theme_Mint, which is the id "1".
        return getString(applicationContext, PREF_THEME, ThemeManager.Theme_Mint);
    }

    public static void setTheme(Context applicationContext, String value) {
        setString(applicationContext, PREF_THEME, value);
    }

    public static String getNightMode(Context applicationContext) {
        return getString(applicationContext, PREF_NIGHT_MODE, NIGHTMODE_FOLLOW_SYSTEM);
    }

    public static void setNightMode(Context applicationContext, String value) {
        setString(applicationContext, PREF_NIGHT_MODE, value);
    }

    public static String getHomeScreen(Context applicationContext) {
        return getString(applicationContext, PREF_HOME_SCREEN, SCREEN_NEARBY_STOPS);
    }

    public static void setHomeScreen(Context applicationContext, String value) {
        setString(applicationContext, PREF_HOME_SCREEN, value);
    }

    public static String getViewSelection(Context applicationContext) {
        return getString(applicationContext, PREF_VIEW_SELECTION, VIEW_SELECTION_AUTO);
    }

    public static void setViewSelection(Context applicationContext, String value) {
        setString(applicationContext, PREF_VIEW_SELECTION, value);
    }

    public static boolean isShowArrivalInSeparateView(Context applicationContext) {
        return getBoolean(applicationContext, PREF_SHOW_ARRIVAL_IN_SEPARATE_VIEW, false);
    }

    public static void setShowArrivalInSeparateView(Context applicationContext, boolean value) {
        setBoolean(applicationContext, PREF_SHOW_ARRIVAL_IN_SEPARATE_VIEW, value);
    }

    public static String getArrivalTimingRefreshRate(Context applicationContext) {
        return getString(applicationContext, PREF_ARRIVAL_TIMING_REFRESH_RATE, REFRESH_RATE_LOW);
    }

    /**
     * Returns milliseconds: high gives 10000, medium gives 20000, and low or any unrecognised
     * stored string gives 30000.
     */
    public static long getArrivalTimingRefreshInterval(Context applicationContext) {
        String arrivalTimingRefreshRate = getArrivalTimingRefreshRate(applicationContext);
        switch (arrivalTimingRefreshRate) {
            case Preferences.REFRESH_RATE_HIGH:
                return 10_000;
            case Preferences.REFRESH_RATE_MEDIUM:
                return 20_000;
            default:
                return 30_000;
        }
    }

    public static void setArrivalTimingRefreshRate(Context applicationContext, String value) {
        setString(applicationContext, PREF_ARRIVAL_TIMING_REFRESH_RATE, value);
    }

    /**
     * Defaults to 1; a stored value that is not an integer also reads back as 1 through getInt.
     */
    public static int getArrivalAlertSchedule(Context applicationContext) {
        return getInt(applicationContext, PREF_ARRIVAL_ALERT_SCHEDULE, 1);
    }

    public static void setArrivalAlertSchedule(Context applicationContext, int value) {
        setInt(applicationContext, PREF_ARRIVAL_ALERT_SCHEDULE, value);
    }

    /**
     * Stored as "latitude,longitude,provider,accuracy,time". A null location stores an empty
     * string, which getLastKnownLocation then fails to parse.
     */
    public static void setLastKnownLocation(Context applicationContext, Location location) {
        if (location != null)
            setString(applicationContext, PREF_LAST_KNOWN_LOCATION, location.getLatitude() + "," + location.getLongitude() + "," + location.getProvider() + "," + location.getAccuracy() + "," + location.getTime());
        else
            setString(applicationContext, PREF_LAST_KNOWN_LOCATION, "");
    }

    public static Location getLastKnownLocation(Context applicationContext) {
        // falls back to a fixed default location if none is stored or it cannot be parsed
        String pref = getString(applicationContext, PREF_LAST_KNOWN_LOCATION, "");
        try {
            // An empty string splits into a single element, so arr[2] throws and the catch returns
            // the fixed location. A non-numeric field fails the same way.
            String[] arr = pref.split(",");
            Location location = new Location(arr[2]);
            location.setLatitude(Double.parseDouble(arr[0]));
            location.setLongitude(Double.parseDouble(arr[1]));
            location.setAccuracy(Float.parseFloat(arr[3]));
            location.setTime(Long.parseLong(arr[4]));
            return location;
        } catch (Exception ex) {
            // The fallback has an empty provider, accuracy 0 and time 0.
            Location loc = new Location("");
            loc.setLatitude(1.290783);
            loc.setLongitude(103.851795);
            loc.setAccuracy(0);
            loc.setTime(0);
            return loc;
        }
    }

    public static String getLastViewSelection(Context applicationContext) {
        return getString(applicationContext, PREF_LAST_VIEW_SELECTION, VIEW_SELECTION_LIST);
    }

    public static void setLastViewSelection(Context applicationContext, String value) {
        setString(applicationContext, PREF_LAST_VIEW_SELECTION, value);
    }

    /**
     * Holds the comma-separated notice ids managed by NoticeManager; empty means nothing has been
     * read.
     */
    public static String getNoticesRead(Context applicationContext) {
        return getString(applicationContext, PREF_NOTICES_READ, "");
    }

    public static void setNoticesRead(Context applicationContext, String value) {
        setString(applicationContext, PREF_NOTICES_READ, value);
    }

    /**
     * Returns the stored string as is, with no parsing; the default is empty.
     */
    public static String getPrefJourneyTrackingHistory(Context applicationContext){
        return getString(applicationContext, PREF_JOURNEY_TRACKING_HISTORIES, "");
    }

    public static void setJourneyTrackingHistory(Context applicationContext, String value){
        setString(applicationContext, PREF_JOURNEY_TRACKING_HISTORIES, value);
    }

    /**
     * The default is passed to getString in string form, so a missing row parses back to the
     * default. A stored non-integer throws NumberFormatException, which the catch turns into the
     * default.
     */
    public static int getInt(Context applicationContext, String pref_name, int default_value) {
        try {
            return Integer.parseInt(getString(applicationContext, pref_name, String.valueOf(default_value)));
        } catch (Exception x) {
            return default_value;
        }
    }

    public static void setInt(Context applicationContext, String pref_name, int value) {
        setString(applicationContext, pref_name, String.valueOf(value));
    }

    /**
     * Boolean.parseBoolean does not throw: any stored text other than "true" (in any case) reads
     * as false. A default of true therefore applies only when the row is missing or NULL.
     */
    public static boolean getBoolean(Context applicationContext, String pref_name, boolean default_value) {
        try {
            return Boolean.parseBoolean(getString(applicationContext, pref_name, String.valueOf(default_value)));
        } catch (Exception x) {
            return default_value;
        }
    }

    public static void setBoolean(Context applicationContext, String pref_name, boolean value) {
        setString(applicationContext, pref_name, String.valueOf(value));
    }

    /**
     * Reads at most the first matching row. A missing row or a NULL value returns default_value,
     * and any database error is logged and also returns the default.
     */
    public static String getString(Context applicationContext, String pref_name, String default_value) {
        String s = default_value;
        try {
            SQLiteDatabase prefDatabase = DBHelper.getPreferenceDatabase(applicationContext);
            Cursor c = prefDatabase.rawQuery("select value from preference where name=?", new String[]{pref_name});
            if (c.moveToNext()) {
                if (!c.isNull(0))
                    s = c.getString(0);
            }
            c.close();
        } catch (Exception ex) {
            Logger.error("#: error getting value for '%s': %s", pref_name, ex.getMessage());
        }

        return s;
    }

    /**
     * "insert or replace" lets one statement both create and overwrite a setting. A failure is
     * only logged, so the caller is not told that the value was not saved.
     */
    public static void setString(Context applicationContext, String pref_name, String value) {
        try {
            SQLiteDatabase prefDatabase = DBHelper.getPreferenceDatabase(applicationContext);
            prefDatabase.execSQL("insert or replace into preference (name,value) values (?,?)", new String[]{pref_name, value});
        } catch (Exception ex) {
            Logger.error("#: error setting value for '%s': %s", pref_name, ex.getMessage());
        }
    }

    /**
     * Returns one entry per pref_bus_stop row whose stop DataMall still reports as existing.
     * Malformed JSON in any row ends the loop, and the entries built before it are returned.
     */
    public static List<BusStopPreferenceInfo> getBusStopPreferenceInfo(Context applicationContext) {
        List<BusStopPreferenceInfo> info = new ArrayList<>();

        try {
            SQLiteDatabase preferenceDatabase = DBHelper.getPreferenceDatabase(applicationContext);
            Cursor c = preferenceDatabase.rawQuery("select bus_stop_id,data,last_visited from pref_bus_stop", null);
            while (c.moveToNext()) {
                String bus_stop_id = c.getString(0);
                if (!DataMall.existsBusStop(applicationContext, bus_stop_id))
                    continue;
                BusStopPreferenceInfo busStopInfo = new BusStopPreferenceInfo();
                busStopInfo.busStopId = bus_stop_id;
                // The filter list is always non-null: it stays empty when the data column is NULL
                // or has no "filter" array.
                busStopInfo.filter = new ArrayList<>();
                if (!c.isNull(1)) {
                    String data = c.getString(1);
                    JSONObject obj = new JSONObject(data);
                    if (obj.has("filter")) {
                        JSONArray arr = obj.getJSONArray("filter");
                        for (int i = 0; i < arr.length(); i++) {
                            busStopInfo.filter.add(arr.getString(i));
                        }
                    }
                }
                // lastVisited is left at its default when the column is NULL.
                if (!c.isNull(2)) {
                    busStopInfo.lastVisited = c.getLong(2);
                }
                info.add(busStopInfo);

            }
            c.close();
        } catch (Exception ex) {
            Logger.error(ex);
        }

        return info;
    }

}
