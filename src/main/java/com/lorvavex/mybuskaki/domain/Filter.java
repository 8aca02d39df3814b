/*
 * Saves a list of strings for each bus stop as a JSON array under the "filter" key of the data
 * column in pref_bus_stop, keyed by bus_stop_id. getFilter and hasFilter read that column.
 * setFilter also reads it first, so any other keys in the stored object survive, and then it
 * updates the existing row or inserts a new one. isFilterable does not touch the table; it asks
 * DataMall how many bus services the stop has. Each method logs and swallows exceptions and then
 * returns its empty or false result.
 */
package com.lorvavex.mybuskaki.domain;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvavex.mybuskaki.util.DBHelper;
import com.lorvavex.mybuskaki.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Filter
{
  /**
   * Returns an empty list, never null, when there is no row, the data is NULL, the object lacks
   * "filter", or reading fails.
   */
  public static List<String> getFilter(Context context, String busStopId)
  {
    List<String> filter = new ArrayList<>();
    try
    {
      SQLiteDatabase preferenceDatabase = DBHelper.getPreferenceDatabase(context);
      Cursor cursor = preferenceDatabase.rawQuery("select data from pref_bus_stop where bus_stop_id=?", new String[]{busStopId});
      String data = null;
      if (cursor.moveToNext())
      {
        if (!cursor.isNull(0))
        {
          data = cursor.getString(0);
        }
      }
      cursor.close();
      if (data != null)
      {
        JSONObject object = new JSONObject(data);
        if (object.has("filter"))
        {
          JSONArray filterArray = object.getJSONArray("filter");
          for (int i = 0; i < filterArray.length(); i++)
          {
            filter.add(filterArray.getString(i));
          }
        }
      }
    }
    catch (Exception e)
    {
      Logger.error(e);
    }
    return filter;
  }

  /**
   * Replaces the whole array with the given items in order and keeps other keys, e.g. stored data
   * {"x":1} with items a and b becomes {"x":1,"filter":["a","b"]}. An empty list still writes
   * "filter":[], which hasFilter reports as false.
   */
  public static void setFilter(Context context, String busStopId, List<String> filter)
  {
    try
    {
      SQLiteDatabase preferenceDatabase = DBHelper.getPreferenceDatabase(context);
      Cursor cursor = preferenceDatabase.rawQuery("select data from pref_bus_stop where bus_stop_id=?", new String[]{busStopId});
      String data = null;
      // Set whenever a row matched, even one whose data is NULL, so that row is updated rather
      // than a second row inserted for the same stop.
      boolean busStopExists = false;
      if (cursor.moveToNext())
      {
        if (!cursor.isNull(0))
        {
          data = cursor.getString(0);
        }
        busStopExists = true;
      }
      cursor.close();
      JSONObject object = null;
      if (data == null)
      {
        object = new JSONObject();
      }
      else
      {
        object = new JSONObject(data);
      }
      JSONArray filterArray = new JSONArray();
      for (String filterItem : filter)
      {
        filterArray.put(filterItem);
      }
      object.put("filter", filterArray);
      data = object.toString();
      Logger.debug("#: saving data: %s", data);
      if (busStopExists)
      {
        preferenceDatabase.execSQL("update pref_bus_stop set data=? where bus_stop_id=?", new String[]{data, busStopId});
      }
      else
      {
        preferenceDatabase.execSQL("insert into pref_bus_stop (bus_stop_id,data) values (?,?)", new String[]{busStopId, data});
      }
    }
    catch (Exception e)
    {
      Logger.error(e);
    }
  }

  /**
   * True only for a non-empty array; a missing row, NULL data, an absent key, an empty array or
   * any error all give false.
   */
  public static boolean hasFilter(Context context, String busStopId)
  {
    boolean hasFilter = false;
    try
    {
      SQLiteDatabase preferenceDatabase = DBHelper.getPreferenceDatabase(context);
      Cursor cursor = preferenceDatabase.rawQuery("select data from pref_bus_stop where bus_stop_id=?", new String[]{busStopId});
      String data = null;
      if (cursor.moveToNext())
      {
        if (!cursor.isNull(0))
        {
          data = cursor.getString(0);
        }
      }
      cursor.close();
      JSONObject object = null;
      if (data != null)
      {
        object = new JSONObject(data);
        if (object.has("filter"))
        {
          JSONArray filterArray = object.getJSONArray("filter");
          if (filterArray.length() > 0)
          {
            hasFilter = true;
          }
        }
      }
    }
    catch (Exception e)
    {
      Logger.error(e);
    }
    return hasFilter;
  }

  /**
   * Depends on the stop's services, not on any saved filter: two or more are needed, so a stop
   * with one service, or a failed lookup, gives false.
   */
  public static boolean isFilterable(Context context, String busStopId)
  {
    boolean isFilterable = false;
    try
    {
      if (DataMall.getBusServices(context, busStopId).size() > 1)
      {
        isFilterable = true;
      }
    }
    catch (Exception e)
    {
      Logger.error(e);
    }
    return isFilterable;
  }
}
