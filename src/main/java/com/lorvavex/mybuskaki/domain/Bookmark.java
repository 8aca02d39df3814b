/*
 * Wraps a bus stop with an optional user-chosen title and stores these bookmarks in a "bookmark"
 * table of the preference database, keyed by bus_stop_id with a nullable title. A Bookmark copies
 * every field of the wrapped stop into its own inherited state and keeps the original stop so it
 * can be unwrapped later. The static helpers read and write that table. getMap builds an
 * id-to-Bookmark map that from, fromList and fromBusStopId use to replace plain stops with their
 * stored bookmarks, or to unwrap Bookmark instances whose row no longer exists. Database errors
 * are logged and swallowed, so callers get empty, false or unchanged results instead of
 * exceptions.
 */
package com.lorvavex.mybuskaki.domain;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvavex.mybuskaki.util.DBHelper;
import com.lorvavex.mybuskaki.util.ListHelper;
import com.lorvavex.mybuskaki.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Represents and provides the bookmark configuration.
 */
@SuppressWarnings("UnusedReturnValue")
public class Bookmark extends BusStop
{
  private final String bookmarkTitle;
  /**
   * The original stop, kept so getBusStop can unwrap a bookmark back to a plain stop once it is no
   * longer stored.
   */
  private final BusStop busStop;

  public Bookmark(BusStop busStop,
                  String bookmarkTitle)
  {
    this.busStop = busStop;

    // Copies the wrapped stop's state into the superclass, so a Bookmark answers every BusStop
    // getter like the stop it wraps, except for getTitle.
    super.setBusStopId(busStop.getBusStopId());
    super.setTitle(busStop.getTitle());
    super.setRoad(busStop.getRoad());
    super.setLatitude(busStop.getLatitude());
    super.setLongitude(busStop.getLongitude());
    super.setNonStop(busStop.isNonStop());
    super.setLastVisited(busStop.getLastVisited());

    // A custom title is kept only if it is non-null and, once trimmed, differs from the stop's own
    // title; for example, " Opp Blk 5 " on a stop titled "Opp Blk 5" is stored as null, so
    // addOrUpdate writes a null title and the stop title is shown.
    this.bookmarkTitle = bookmarkTitle != null && !bookmarkTitle.trim().equals(super.getTitle()) ?
      bookmarkTitle.trim() :
      null;
  }

  public String getBookmarkTitle()
  {
    return bookmarkTitle;
  }

  public BusStop getBusStop()
  {
    return busStop;
  }

  @Override
  public String getTitle()
  {
    // A null custom title falls back to the stop's own title, so callers can always use getTitle
    // for display.
    return bookmarkTitle == null ?
      super.getTitle() :
        bookmarkTitle;
  }

  /*
   * Converts the given list of bus stops to a list of favorite bus stops populated with the bookmark titles if applicable.
   */
  public static List<BusStop> fromList(Context context,
                                       List<BusStop> busStopList)
  {
    List<BusStop> favBusStopList = new ArrayList<>();
    // The whole table is read once per call, so each element of the input list is a single map
    // lookup instead of a query.
    Map<String, BusStop> map = getMap(context);

    for(BusStop busStop : busStopList)
    {
      // Checks run in order: a stored bookmark always wins; a Bookmark with no row is unwrapped to
      // its plain stop; anything else passes through unchanged. The output keeps the input's size
      // and order.
      if(map.containsKey(busStop.getBusStopId()))
        favBusStopList.add(map.get(busStop.getBusStopId()));
      else if(busStop instanceof Bookmark)
        favBusStopList.add(((Bookmark)busStop).getBusStop());
      else
        favBusStopList.add(busStop);
    }

    return favBusStopList;
  }

  /*
   * Converts the given bus stop into a bookmark bus stop if applicable.
   */
  public static BusStop from(Context context,
                             BusStop busStop)
  {
    BusStop val;
    Map<String, BusStop> map = getMap(context);

    // Follows the same three-way rule as fromList, but for a single stop.
    if(map.containsKey(busStop.getBusStopId()))
      val = map.get(busStop.getBusStopId());
    else if(busStop instanceof Bookmark)
      val = ((Bookmark)busStop).getBusStop();
    else
      val = busStop;

    return val;
  }

  /*
   * Retrieves the bus stop from the bookmark (if applicable) given its bus stop id.
   */
  public static BusStop fromBusStopId(Context context,
                                      String busStopId)
  {
    BusStop val;
    Map<String, BusStop> map = getMap(context);

    // If the id has no bookmark row, the plain stop is looked up through DataMall.
    if(map.containsKey(busStopId))
      val = map.get(busStopId);
    else
      val = DataMall.getBusStop(context, busStopId);

    return val;
  }

  /*
   * Retrieves the bookmark given its bus stop id.
   */
  public static BusStop get(Context context,
                            String busStopId)
  {
    // The plain stop is fetched first, so it is returned as-is when no row matches or the query
    // fails.
    BusStop busStop = DataMall.getBusStop(context, busStopId);

    try
    {
      SQLiteDatabase db = DBHelper.getPreferenceDatabase(context);
      Cursor cursor = db.rawQuery("select title from bookmark where bus_stop_id=?", new String[] { busStopId });

      // Only the first matching row is used, and a SQL NULL title becomes a null custom title.
      if(cursor.moveToNext())
        busStop = new Bookmark(busStop, cursor.isNull(0) ? null : cursor.getString(0));

      cursor.close();
    }
    catch(Exception ex)
    {
      Logger.error("#: error getting favorite bus stop: %s", ex.getMessage());
    }

    return busStop;
  }

  /*
   * Retrieves all the bookmarks.
   */
  public static List<BusStop> getAll(Context context)
  {
    List<BusStop> favBusStopList = new ArrayList<>();

    try
    {
      SQLiteDatabase db = DBHelper.getPreferenceDatabase(context);
      Cursor cursor = db.rawQuery("select bus_stop_id,title from bookmark", null);

      while(cursor.moveToNext())
      {
        // Rows whose id cannot be resolved to a stop are skipped, so the result can be shorter
        // than the table.
        BusStop busStop = DataMall.getBusStopOrNull(context, cursor.getString(0));

        if(busStop != null)
          favBusStopList.add(new Bookmark(busStop, cursor.isNull(1) ? null : cursor.getString(1)));
      }

      cursor.close();

      // Sorting uses getTitle, so bookmarks with a custom title sort by that title instead of the
      // stop's name.
      ListHelper.sort(favBusStopList, (b1, b2) -> b1.getTitle().compareTo(b2.getTitle()));
    }
    catch(Exception ex)
    {
      Logger.error(ex);
    }

    return favBusStopList;
  }

  /*
   * Retrieves all the bookmarks as a map indexed by its bus stop ids.
   */
  public static Map<String, BusStop> getMap(Context context)
  {
    Map<String, BusStop> map = new HashMap<>();

    try
    {
      SQLiteDatabase db = DBHelper.getPreferenceDatabase(context);
      Cursor cursor = db.rawQuery("select bus_stop_id,title from bookmark", null);

      while(cursor.moveToNext())
        map.put(cursor.getString(0), new Bookmark(DataMall.getBusStop(context, cursor.getString(0)), cursor.isNull(1) ? null : cursor.getString(1)));

      cursor.close();
    }
    catch(Exception ex)
    {
      Logger.error(ex);
    }

    return map;
  }

  /*
   * Removes the bookmark given its bus stop id.
   */
  public static void remove(Context context,
                            String busStopId)
  {
    try
    {
      DBHelper.getPreferenceDatabase(context).execSQL("delete from bookmark where bus_stop_id=?", new String[] { busStopId });
    }
    catch(Exception ex)
    {
      Logger.error(ex);
    }
  }

  /*
   * Adds or updates the given bookmarked bus stop.
   */
  public static void addOrUpdate(Context context,
                                 BusStop busStop)
  {
    try
    {
      // A plain stop is stored with a null title, which makes getTitle show the stop's own name.
      String bookmarkTitle = busStop instanceof Bookmark ? ((Bookmark)busStop).getBookmarkTitle() : null;

      // Uses SQLite's "insert or replace", so a row that conflicts on a unique key is replaced
      // instead of causing an error.
      DBHelper.getPreferenceDatabase(context).execSQL("insert or replace into bookmark(bus_stop_id,title) values (?,?)",
          new String[] { busStop.getBusStopId(), bookmarkTitle });
    }
    catch(Exception ex)
    {
      Logger.error(ex);
    }
  }

  /*
   * Checks if the given bus stop is bookmarked or not.
   */
  public static boolean hasBookmark(Context context,
                                    String busStopId)
  {
    boolean bookmarked = false;

    try
    {
      SQLiteDatabase db = DBHelper.getPreferenceDatabase(context);
      Cursor cursor = db.rawQuery("select count(*) from bookmark where bus_stop_id=?", new String[] { busStopId });

      // count(*) always yields exactly one row, so moveToNext needs no check; an exception leaves
      // the result false.
      cursor.moveToNext();
      bookmarked = cursor.getInt(0) > 0;

      cursor.close();
    }
    catch(Exception ex)
    {
      Logger.error(ex);
    }

    return bookmarked;
  }
}
