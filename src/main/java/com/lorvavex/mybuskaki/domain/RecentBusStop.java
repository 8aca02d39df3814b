/*
 * Records when each bus stop was last visited and lists the most recent ones, using the
 * last_visited column of pref_bus_stop in the preference database. Reads resolve each stored id
 * through DataMall and drop the ones it cannot find. Writes upsert the timestamp and carry over
 * the stop's existing data column.
 */
package com.lorvavex.mybuskaki.domain;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvavex.mybuskaki.util.DBHelper;
import com.lorvavex.mybuskaki.util.Logger;
import com.lorvavex.mybuskaki.util.TimeHelper;

import java.util.ArrayList;
import java.util.List;

public class RecentBusStop {

    public static List<BusStop> getRecentBusStops(Context applicationContext) {
        List<BusStop> lst = new ArrayList<>();

        try {
            SQLiteDatabase prefDatabase = DBHelper.getPreferenceDatabase(applicationContext);
            // The limit of 10 is applied before the ids are resolved, so stops that no longer
            // exist make the result shorter than 10.
            Cursor c = prefDatabase.rawQuery("select bus_stop_id,last_visited from pref_bus_stop where last_visited is not null order by last_visited desc limit 10", null);
            while (c.moveToNext()) {
                String busStopId = c.getString(0);
                BusStop busStop = DataMall.getBusStopOrNull(applicationContext, busStopId);
                if (busStop != null)
                    lst.add(busStop);
            }
            c.close();
        } catch (Exception ex) {
            Logger.error("#: error getting recent bus stops: %s", ex.getMessage());
        }

        return lst;
    }

    public static void setLastVisitedBusStop(Context applicationContext, String busStopId) {
        // Uses the current time in milliseconds from TimeHelper.
        setLastVisitedBusStop(applicationContext, busStopId, TimeHelper.getCurrentTime().getTime());
    }

    /**
     * The subselect reads the old data value before the replace removes the existing row. For a
     * stop with no row yet it yields NULL.
     */
    public static void setLastVisitedBusStop(Context applicationContext, String busStopId, long timestamp) {
        try {
            SQLiteDatabase prefDatabase = DBHelper.getPreferenceDatabase(applicationContext);
            // insert record for bus stop with last visited time, keeping any existing data

            prefDatabase.execSQL("insert or replace into pref_bus_stop (bus_stop_id,last_visited,data) values (?,?,(select data from pref_bus_stop where bus_stop_id=?))",
                    new String[]{busStopId, String.valueOf(timestamp), busStopId});
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

}
