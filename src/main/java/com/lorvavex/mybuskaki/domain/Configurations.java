/*
 * Holds named integer, long, date and string settings in static fields shared across the process.
 * initialize fills them from the local configuration table, falling back to string resources, and
 * setRemoteConfigDefaults copies the current values into a map as text. readFromRemoteConfig then
 * overwrites the fields with fetched values and writes them back to the table, so the next
 * initialize starts from them. Most numeric getters clamp to a bound, and several store the
 * clamped value back into the field. Every value is kept as text in a name/value table through
 * getString and setString, with typed wrappers on top.
 */
package com.lorvavex.mybuskaki.domain;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.util.CalendarHelper;
import com.lorvavex.mybuskaki.util.DBHelper;
import com.lorvavex.mybuskaki.util.Logger;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class Configurations
{
  /**
   * Each field is zero or null until initialize runs; initialize and readFromRemoteConfig assign
   * them, and some getters change them.
   */
  private static String sntpServers;
  private static int connectionTimeout;
  private static int readTimeout;
  private static int socketTimeout;
  private static int sessionTimeout;
  private static int nearbyBusStopsDistanceRange;
  private static int minimumNearbyBusStops;

  private static int journeyTrackerAtBusStopRange;
  private static int journeyTrackerAlertRange;
  private static int journeyTrackerLocationRequestInterval;
  private static int journeyTrackerLocationRequestSmallestDisplacement;

  private static long locationRequestTimeout;
  private static long locationUpdateRestartInterval;
  private static int locationRequestInterval;
  private static int locationRequestSmallestDisplacement;
  /**
   * Saved in the table as epoch milliseconds through setDate and getDate, while the remote value
   * arrives as text and is parsed by CalendarHelper instead.
   */
  private static Date latestDatabaseDate;
  private static String latestDatabaseUrl;
  private static String latestVersion;
  private static String notices;

  /**
   * Each key names both a row in the configuration table and a remote config parameter, so
   * changing a key string changes both lookups at once.
   */
  private static final String SNTP_SERVERS = "sntp_servers";

  private static final String CONNECTION_TIMEOUT = "connection_timeout";
  private static final String READ_TIMEOUT = "read_timeout";
  private static final String SOCKET_TIMEOUT = "socket_timeout";
  private static final String SESSION_TIMEOUT = "session_timeout";
  private static final String NEARBY_BUS_STOPS_DISTANCE_RANGE = "nearby_bus_stops_distance_range";
  private static final String MINIMUM_NEARBY_BUS_STOPS = "minimum_nearby_bus_stops";

  private static final String JOURNEY_TRACKER_AT_BUS_STOP_RANGE = "journey_tracker_at_bus_stop_range";
  private static final String JOURNEY_TRACKER_ALERT_RANGE = "journey_tracker_alert_range";
  private static final String JOURNEY_TRACKER_LOCATION_REQUEST_INTERVAL = "journey_tracker_location_request_interval";
  private static final String JOURNEY_TRACKER_LOCATION_REQUEST_SMALLEST_DISPLACEMENT = "journey_tracker_location_request_smallest_displacement";

  private static final String LOCATION_REQUEST_INTERVAL = "location_request_interval";
  private static final String LOCATION_REQUEST_SMALLEST_DISPLACEMENT = "location_request_smallest_displacement";
  private static final String LOCATION_REQUEST_TIMEOUT = "location_request_timeout";
  private static final String LOCATION_UPDATE_RESTART_INTERVAL = "location_update_restart_interval";
  private static final String LATEST_DATABASE_DATE = "latest_database_date";
  private static final String LATEST_DATABASE_URL = "latest_database_url";
  private static final String LATEST_VERSION = "latest_version";
  private static final String NOTICES = "notices";


  /**
   * Falls back to i on any parse failure, including null or blank input, so a bad remote value
   * keeps the previous setting; e.g. "12s" with i 5000 returns 5000.
   */
  private static long parseLong(String s, long i)
  {
    try
    {
      return Long.parseLong(s);
    }
    catch (Exception e)
    {
      return i;
    }
  }

  /**
   * Integer counterpart of parseLong; text outside the int range also fails and returns i, e.g.
   * "3000000000" gives the fallback.
   */
  private static int parseInteger(String s, int i)
  {
    try
    {
      return Integer.parseInt(s);
    }
    catch (Exception e)
    {
      return i;
    }
  }

  /**
   * Must run before the getters or setRemoteConfigDefaults are used, since this is where every
   * field first gets a value. A stored table value wins over the resource default, and a stored
   * value that is not a number falls back to the resource through getInteger or getLong.
   */
  public static void initialize(Context context)
  {
    // One try covers all assignments: if a resource string is not numeric, parseInt throws, the
    // error is logged, and every field after that point keeps its previous value.
    try
    {
      sntpServers = getString(context, SNTP_SERVERS, context.getString(R.string.sntp_servers));
      connectionTimeout = getInteger(context, CONNECTION_TIMEOUT, Integer.parseInt(context.getString(R.string.connection_timeout)));
      readTimeout = getInteger(context, READ_TIMEOUT, Integer.parseInt(context.getString(R.string.read_timeout)));
      socketTimeout = getInteger(context, SOCKET_TIMEOUT, Integer.parseInt(context.getString(R.string.socket_timeout)));
      sessionTimeout = getInteger(context, SESSION_TIMEOUT, Integer.parseInt(context.getString(R.string.session_timeout)));
      nearbyBusStopsDistanceRange = getInteger(context, NEARBY_BUS_STOPS_DISTANCE_RANGE, Integer.parseInt(context.getString(R.string.nearby_bus_stops_distance_range)));
      minimumNearbyBusStops = getInteger(context, MINIMUM_NEARBY_BUS_STOPS, Integer.parseInt(context.getString(R.string.minimum_nearby_bus_stops)));
      // These two ranges come only from resources, not from the configuration table, even though
      // readFromRemoteConfig writes them there.
      journeyTrackerAtBusStopRange = Integer.parseInt(context.getString(R.string.journey_tracker_at_bus_stop_range));
      journeyTrackerAlertRange = Integer.parseInt(context.getString(R.string.journey_tracker_alert_range));
      journeyTrackerLocationRequestInterval = getInteger(context, JOURNEY_TRACKER_LOCATION_REQUEST_INTERVAL, Integer.parseInt(context.getString(R.string.journey_tracker_location_request_interval)));
      journeyTrackerLocationRequestSmallestDisplacement = getInteger(context, JOURNEY_TRACKER_LOCATION_REQUEST_SMALLEST_DISPLACEMENT, Integer.parseInt(context.getString(R.string.journey_tracker_location_request_smallest_displacement)));
      locationRequestInterval = getInteger(context, LOCATION_REQUEST_INTERVAL, Integer.parseInt(context.getString(R.string.location_request_interval)));
      locationRequestSmallestDisplacement = getInteger(context, LOCATION_REQUEST_SMALLEST_DISPLACEMENT, Integer.parseInt(context.getString(R.string.location_request_smallest_displacement)));
      locationRequestTimeout = getLong(context, LOCATION_REQUEST_TIMEOUT, Long.parseLong(context.getString(R.string.location_request_timeout)));
      locationUpdateRestartInterval = getLong(context, LOCATION_UPDATE_RESTART_INTERVAL, Long.parseLong(context.getString(R.string.location_update_restart_interval)));
      // The default is the date of the installed bus info database, so with no stored date the
      // latest date equals the installed one.
      latestDatabaseDate = getDate(context, LATEST_DATABASE_DATE, DBHelper.getBusInfoDatabaseDate(context));
      latestDatabaseUrl = getString(context, LATEST_DATABASE_URL, "");
      latestVersion = getString(context, LATEST_VERSION, "1.3.0");
      notices = getString(context, NOTICES, "");
    }
    catch (Exception e)
    {
      Logger.error(e);
    }
  }

  /**
   * Fills the caller's map with the current values as strings under the same keys the table uses,
   * so it needs initialize to have run first. Most entries go through getters, so clamped values
   * become the defaults, e.g. a connection timeout of 1000 is offered as 3000.
   */
  public static void setRemoteConfigDefaults(Context context, Map<String, Object> defaultConfigMap)
  {
    defaultConfigMap.put(SNTP_SERVERS, getSntpServers());
    defaultConfigMap.put(CONNECTION_TIMEOUT, String.valueOf(getConnectionTimeout()));
    defaultConfigMap.put(READ_TIMEOUT, String.valueOf(getReadTimeout()));
    defaultConfigMap.put(SOCKET_TIMEOUT, String.valueOf(getSocketTimeout()));
    defaultConfigMap.put(SESSION_TIMEOUT, String.valueOf(getSessionTimeoutInMinutes()));
    defaultConfigMap.put(NEARBY_BUS_STOPS_DISTANCE_RANGE, String.valueOf(getNearbyBusStopsDistanceRange()));
    defaultConfigMap.put(MINIMUM_NEARBY_BUS_STOPS, String.valueOf(getMinimumNearbyBusStops()));
    // These two read the fields directly, so the floors in their getters are not applied to the
    // map entries.
    defaultConfigMap.put(JOURNEY_TRACKER_AT_BUS_STOP_RANGE, String.valueOf(journeyTrackerAtBusStopRange));
    defaultConfigMap.put(JOURNEY_TRACKER_ALERT_RANGE, String.valueOf(journeyTrackerAlertRange));
    defaultConfigMap.put(LOCATION_REQUEST_TIMEOUT, String.valueOf(getLocationRequestTimeout()));
    defaultConfigMap.put(LOCATION_UPDATE_RESTART_INTERVAL, String.valueOf(getLocationUpdateRestartInterval()));
    defaultConfigMap.put(LOCATION_REQUEST_INTERVAL, String.valueOf(getLocationRequestInterval()));
    defaultConfigMap.put(LOCATION_REQUEST_SMALLEST_DISPLACEMENT, String.valueOf(getLocationRequestSmallestDisplacement()));
    // Uses the installed database's date formatted with the resource pattern, not
    // latestDatabaseDate.
    defaultConfigMap.put(LATEST_DATABASE_DATE, new SimpleDateFormat(context.getString(R.string.bus_info_db_date_format)).format(DBHelper.getBusInfoDatabaseDate(context)));
    defaultConfigMap.put(LATEST_DATABASE_URL, getLatestDatabaseUrl());
    defaultConfigMap.put(LATEST_VERSION, getLatestVersion());
    defaultConfigMap.put(NOTICES, getNotices());
  }

  /**
   * Numeric values that fail to parse keep the current field value, while the string values are
   * taken as returned. The current date is passed to CalendarHelper.parseDate as its fallback.
   * After assignment, every value is written back to the configuration table.
   */
  public static void readFromRemoteConfig(Context context, FirebaseRemoteConfig remoteConfig)
  {
    sntpServers = remoteConfig.getString(SNTP_SERVERS);
    connectionTimeout = parseInteger(remoteConfig.getString(CONNECTION_TIMEOUT), connectionTimeout);
    readTimeout = parseInteger(remoteConfig.getString(READ_TIMEOUT), readTimeout);
    socketTimeout = parseInteger(remoteConfig.getString(SOCKET_TIMEOUT), socketTimeout);
    sessionTimeout = parseInteger(remoteConfig.getString(SESSION_TIMEOUT), sessionTimeout);
    nearbyBusStopsDistanceRange = parseInteger(remoteConfig.getString(NEARBY_BUS_STOPS_DISTANCE_RANGE), nearbyBusStopsDistanceRange);
    minimumNearbyBusStops = parseInteger(remoteConfig.getString(MINIMUM_NEARBY_BUS_STOPS), minimumNearbyBusStops);
    journeyTrackerAtBusStopRange = parseInteger(remoteConfig.getString(JOURNEY_TRACKER_AT_BUS_STOP_RANGE), journeyTrackerAtBusStopRange);
    journeyTrackerAlertRange = parseInteger(remoteConfig.getString(JOURNEY_TRACKER_ALERT_RANGE), journeyTrackerAlertRange);
    journeyTrackerLocationRequestInterval = parseInteger(remoteConfig.getString(JOURNEY_TRACKER_LOCATION_REQUEST_INTERVAL), journeyTrackerLocationRequestInterval);
    journeyTrackerLocationRequestSmallestDisplacement = parseInteger(remoteConfig.getString(JOURNEY_TRACKER_LOCATION_REQUEST_SMALLEST_DISPLACEMENT), journeyTrackerLocationRequestSmallestDisplacement);
    locationRequestTimeout = parseLong(remoteConfig.getString(LOCATION_REQUEST_TIMEOUT), locationRequestTimeout);
    locationUpdateRestartInterval = parseLong(remoteConfig.getString(LOCATION_UPDATE_RESTART_INTERVAL), locationUpdateRestartInterval);
    locationRequestInterval = parseInteger(remoteConfig.getString(LOCATION_REQUEST_INTERVAL), locationRequestInterval);
    locationRequestSmallestDisplacement = parseInteger(remoteConfig.getString(LOCATION_REQUEST_SMALLEST_DISPLACEMENT), locationRequestSmallestDisplacement);
    latestDatabaseDate = CalendarHelper.parseDate(remoteConfig.getString(LATEST_DATABASE_DATE), latestDatabaseDate);
    latestDatabaseUrl = remoteConfig.getString(LATEST_DATABASE_URL);
    latestVersion = remoteConfig.getString(LATEST_VERSION);
    notices = remoteConfig.getString(NOTICES);

    // Values are persisted through the getters, so clamped numbers are what gets stored: a fetched
    // nearby range of 150 is saved as 200, and the field itself is also raised to 200.
    setString(context, SNTP_SERVERS, getSntpServers());
    setInteger(context, CONNECTION_TIMEOUT, getConnectionTimeout());
    setInteger(context, READ_TIMEOUT, getReadTimeout());
    setInteger(context, SOCKET_TIMEOUT, getSocketTimeout());
    setInteger(context, SESSION_TIMEOUT, getSessionTimeoutInMinutes());
    setInteger(context, NEARBY_BUS_STOPS_DISTANCE_RANGE, getNearbyBusStopsDistanceRange());
    setInteger(context, MINIMUM_NEARBY_BUS_STOPS, getMinimumNearbyBusStops());
    setInteger(context, JOURNEY_TRACKER_AT_BUS_STOP_RANGE, getJourneyTrackerAtBusStopRange());
    setInteger(context, JOURNEY_TRACKER_ALERT_RANGE, getJourneyTrackerAlertRange());
    setInteger(context, JOURNEY_TRACKER_LOCATION_REQUEST_INTERVAL, getJourneyTrackerLocationRequestInterval());
    setInteger(context, JOURNEY_TRACKER_LOCATION_REQUEST_SMALLEST_DISPLACEMENT, getJourneyTrackerLocationRequestSmallestDisplacement());
    setInteger(context, LOCATION_REQUEST_INTERVAL, getLocationRequestInterval());
    setInteger(context, LOCATION_REQUEST_SMALLEST_DISPLACEMENT, getLocationRequestSmallestDisplacement());
    setLong(context, LOCATION_REQUEST_TIMEOUT, getLocationRequestTimeout());
    setLong(context, LOCATION_UPDATE_RESTART_INTERVAL, getLocationUpdateRestartInterval());
    setDate(context, LATEST_DATABASE_DATE, latestDatabaseDate);
    setString(context, LATEST_DATABASE_URL, latestDatabaseUrl);
    setString(context, LATEST_VERSION, latestVersion);
    setString(context, NOTICES, notices);
  }

  /**
   * Logs every value through its getter, so calling it also applies the write-back clamps; the
   * suffixes show the units the values are read in (ms, m, min).
   */
  public static void print()
  {
    Logger.info("#: sntpServers: %s", getSntpServers());
    Logger.info("#: connectionTimeout: %dms", getConnectionTimeout());
    Logger.info("#: readTimeout: %dms", getReadTimeout());
    Logger.info("#: socketTimeout: %dms", getSocketTimeout());
    Logger.info("#: sessionTimeout: %dmin", getSessionTimeoutInMinutes());
    Logger.info("#: nearbyBusStopsDistanceRange: %dm", getNearbyBusStopsDistanceRange());
    Logger.info("#: minimumNearbyBusStops: %d", getMinimumNearbyBusStops());
    Logger.info("#: journeyTrackerAtBusStopRange: %s", getJourneyTrackerAtBusStopRange());
    Logger.info("#: journeyTrackerAlertRange: %s", getJourneyTrackerAlertRange());
    Logger.info("#: journeyTrackerLocationRequestInterval: %dms", getJourneyTrackerLocationRequestInterval());
    Logger.info("#: journeyTrackerLocationRequestSmallestDisplacement: %dm", getJourneyTrackerLocationRequestSmallestDisplacement());
    Logger.info("#: locationRequestTimeout: %dms", getLocationRequestTimeout());
    Logger.info("#: locationUpdateRestartInterval: %dms", getLocationUpdateRestartInterval());
    Logger.info("#: locationRequestInterval: %dms", getLocationRequestInterval());
    Logger.info("#: locationRequestSmallestDisplacement: %dm", getLocationRequestSmallestDisplacement());
    Logger.info("#: latestDatabaseDate: %s", getLatestDatabaseDate());
    Logger.info("#: latestDatabaseUrl: %s", getLatestDatabaseUrl());
    Logger.info("#: latestVersion: %s", getLatestVersion());
    Logger.info("#: notices: %s", getNotices());
  }

  //---------------------------------VALUES-----------------------------------
  public static int getJourneyTrackerAtBusStopRange()
  {
    // Raises anything below 25 to 25 and stores it in the field, so the clamp holds for later
    // reads and for what readFromRemoteConfig persists.
    if (journeyTrackerAtBusStopRange < 25)
    {
      journeyTrackerAtBusStopRange = 25;
    }
    return journeyTrackerAtBusStopRange;
  }

  public static int getJourneyTrackerAlertRange()
  {
    // Same write-back floor at 200; e.g. a stored 150 is returned, and kept, as 200 from then on.
    if (journeyTrackerAlertRange < 200)
    {
      journeyTrackerAlertRange = 200;
    }
    return journeyTrackerAlertRange;
  }

  public static int getJourneyTrackerLocationRequestInterval()
  {
    // Negative values become zero and are written back to the field.
    if (journeyTrackerLocationRequestInterval < 0)
    {
      journeyTrackerLocationRequestInterval = 0;
    }
    return journeyTrackerLocationRequestInterval;
  }

  public static int getJourneyTrackerLocationRequestSmallestDisplacement()
  {
    if (journeyTrackerLocationRequestSmallestDisplacement < 0)
    {
      journeyTrackerLocationRequestSmallestDisplacement = 0;
    }
    return journeyTrackerLocationRequestSmallestDisplacement;
  }

  public static int getLocationRequestInterval()
  {
    // make sure value is not less than zero
    if (locationRequestInterval < 0)
    {
      locationRequestInterval = 0;
    }
    return locationRequestInterval;
  }

  public static int getLocationRequestSmallestDisplacement()
  {
    // make sure value is not less than zero
    if (locationRequestSmallestDisplacement < 0)
    {
      locationRequestSmallestDisplacement = 0;
    }
    return locationRequestSmallestDisplacement;
  }

  public static String getSntpServers()
  {
    return sntpServers;
  }

  /**
   * Fixed value, not read from the table or the remote config.
   */
  public static long getRefreshAnimationInterval()
  {
    return 500L;
  }

  /**
   * Unlike the range getters, Math.max leaves the field as it is and only raises the returned
   * value, e.g. a field of 2000 returns 3000 and stays 2000.
   */
  public static int getConnectionTimeout()
  {
    // make sure value is not too small
    return Math.max(connectionTimeout, 3000);
  }

  public static int getReadTimeout()
  {
    // make sure value is not too small
    return Math.max(readTimeout, 3000);
  }

  public static int getSocketTimeout()
  {
    // make sure value is not too small
    return Math.max(socketTimeout, 500);
  }

  /**
   * Returned with no bound, so zero or negative values pass through as stored.
   */
  public static int getSessionTimeoutInMinutes()
  {
    return sessionTimeout;
  }

  public static int getNearbyBusStopsDistanceRange()
  {
    // make sure value is not less than 200
    if (nearbyBusStopsDistanceRange < 200)
    {
      nearbyBusStopsDistanceRange = 200;
    }
    return nearbyBusStopsDistanceRange;
  }

  public static int getMinimumNearbyBusStops()
  {
    // make sure value is not less than 5
    if (minimumNearbyBusStops < 5)
    {
      minimumNearbyBusStops = 5;
    }
    return minimumNearbyBusStops;
  }

  /**
   * Only an upper cap applies: 15000 becomes 10000 and is written back, while zero or negative
   * values are returned unchanged.
   */
  public static long getLocationRequestTimeout()
  {
    // make sure value is not more than 10seconds
    if (locationRequestTimeout > 10000)
    {
      locationRequestTimeout = 10000;
    }
    return locationRequestTimeout;
  }

  /**
   * Write-back floor, e.g. 5000 is raised to 10000 in the field itself.
   */
  public static long getLocationUpdateRestartInterval()
  {
    // make sure value is not less than 10seconds
    if (locationUpdateRestartInterval < 10000)
    {
      locationUpdateRestartInterval = 10000;
    }
    return locationUpdateRestartInterval;
  }

  public static Date getLatestDatabaseDate()
  {
    return latestDatabaseDate;
  }

  public static String getLatestDatabaseUrl()
  {
    return latestDatabaseUrl;
  }

  public static String getLatestVersion()
  {
    return latestVersion;
  }

  public static String getNotices()
  {
    return notices;
  }

  //---------------------------------STORAGE-----------------------------------

  public static int getInteger(Context context, String key, int iDefault)
  {
    // Passes the default through getString as text, so a missing row returns it unchanged; a
    // stored non-integer such as "abc" makes parseInt throw, which also returns iDefault.
    try
    {
      return Integer.parseInt(getString(context, key, String.valueOf(iDefault)));
    }
    catch (Exception e)
    {
      return iDefault;
    }
  }

  /**
   * Takes a long so that int and long settings share one path; the decimal text of the value is
   * what gets stored.
   */
  public static void setInteger(Context context, String key, long value)
  {
    setString(context, key, String.valueOf(value));
  }

  public static long getLong(Context context, String key, long lDefault)
  {
    try
    {
      return Long.parseLong(getString(context, key, String.valueOf(lDefault)));
    }
    catch (Exception e)
    {
      return lDefault;
    }
  }

  public static void setLong(Context context, String key, long value)
  {
    setString(context, key, String.valueOf(value));
  }

  /**
   * A null default is looked up as 0, so with no row and no default the result is the Date at
   * epoch zero, not null.
   */
  public static Date getDate(Context context, String key, Date dDefault)
  {
    try
    {
      return new Date(getLong(context, key, dDefault != null ? dDefault.getTime() : 0));
    }
    catch (Exception e)
    {
      return dDefault;
    }
  }

  /**
   * A null date is written as 0, which getDate later reads back as epoch zero rather than as its
   * default.
   */
  public static void setDate(Context context, String key, Date value)
  {
    setLong(context, key, value != null ? value.getTime() : 0);
  }

  /**
   * Reads only the first matching row. The default comes back when there is no row, when the
   * stored value is SQL NULL, or when the query fails; a failure is logged.
   */
  public static String getString(Context context, String key, String defaultValue)
  {
    try
    {
      SQLiteDatabase db = DBHelper.getPreferenceDatabase(context);
      Cursor cursor = db.rawQuery("select value from configuration where name=?", new String[]{key});
      if (cursor.moveToNext())
      {
        if (!cursor.isNull(0))
        {
          defaultValue = cursor.getString(0);
        }
      }
      cursor.close();
    }
    catch (Exception e)
    {
      Logger.error("#: error getting value for '%s': %s", key, e.getMessage());
    }
    return defaultValue;
  }

  public static void setString(Context context, String key, String value)
  {
    try
    {
      SQLiteDatabase db = DBHelper.getPreferenceDatabase(context);
      // Insert or replace overwrites an existing row only when name hits a uniqueness constraint
      // on the table; failures are logged and swallowed, so callers get no signal.
      db.execSQL("insert or replace into configuration (name,value) values (?,?)", new String[]{key, value});
    }
    catch (Exception e)
    {
      Logger.error("#: error setting value for '%s': %s", key, e.getMessage());
    }
  }
}
