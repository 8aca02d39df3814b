/*
 * Keeps a named, saved journey: a list of bus stop ids, a JSON data blob holding the journey's
 * schedule and sort setting, and a JSON blob per stop holding its view and filter. These are
 * stored in the preference database's journey and journey_bus_stop tables. Static methods load,
 * create, recreate, delete and list journeys. Instance setters change memory first and then write
 * the matching row, and any database or JSON error is only logged. getRelevantJourney scores
 * journey summaries against the current day and time to pick one.
 */
package com.lorvavex.mybuskaki.domain;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.lorvavex.mybuskaki.util.CalendarHelper;
import com.lorvavex.mybuskaki.util.DBHelper;
import com.lorvavex.mybuskaki.util.ListHelper;
import com.lorvavex.mybuskaki.util.LocationHelper;
import com.lorvavex.mybuskaki.util.LocationManager;
import com.lorvavex.mybuskaki.util.Logger;
import com.lorvavex.mybuskaki.util.TimeHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class Journey {
    private String id;
    private String name;
    private String schedule;
    /**
     * Raw JSON of the journey row's data column, or null. Its "schedule" and "sort" keys are
     * merged into it by setSchedule and setSortCriteria so that neither drops the other.
     */
    private String data;
    /**
     * Bus stop ids with no duplicates. New stops are inserted at index 0, and getBusStops re-sorts
     * the list in place before returning it.
     */
    private final List<String> busStops = new ArrayList<>();
    /**
     * Every stop added here gets a new empty list, and getBusServices returns it.
     */
    private final Map<String,List<String>> busServices = new HashMap<>();
    /**
     * Per-stop JSON string keyed by bus stop id, holding the "view" and "filter" keys. getJourney
     * fills it for stops loaded from the database.
     */
    private final Map<String,String> dataMap = new HashMap<>();

    /**
     * Instances come only from the static factories below, which set id and the other fields
     * directly.
     */
    private Journey() { this.id = null; }

    public String getId() { return id; }

    public String getName() { return name; }

    public String getSchedule() { return schedule; }

    /**
     * Sorts by distance from the cached latest location when the sort criteria is "location" (the
     * default) and location service is available; otherwise it sorts by title. In the distance
     * order, nearest comes first, and stops with a 0.0 latitude or longitude go after every stop
     * that has a distance. For example, distances 300 and 120 with a third stop at longitude 0.0
     * give the order 120, 300, then the third.
     */
    private void sortBusStops(Context ctx) {
        if ("location".equals(getSortCriteria()) && LocationHelper.isLocationServiceAvailable(ctx)) {
            Location location = LocationManager.getCachedLatestLocation(ctx);
            ListHelper.sort(this.busStops, (o1, o2) -> {
                BusStop bsn1 = DataMall.getBusStop(ctx, o1);
                BusStop bsn2 = DataMall.getBusStop(ctx, o2);
                // bus stops without full coordinates get no distance (-1)
                int d1 = -1;
                // The empty branch leaves d1 at -1, meaning "no distance".
                if (0.0d == bsn1.getLatitude() || 0.0d == bsn1.getLongitude()) ;
                else d1 = LocationHelper.computeDistance(location, bsn1.getLocation());
                int d2 = -1;
                if (0.0d == bsn2.getLatitude() || 0.0d == bsn2.getLongitude()) ;
                else d2 = LocationHelper.computeDistance(location, bsn2.getLocation());

                // When both stops have distances, they are compared in ascending order, so the
                // nearer stop sorts first.
                if (d1 != -1 && d2 != -1) return ((Integer)d1).compareTo(d2);

                // When only one stop has a distance, that stop sorts before the one without. When
                // neither has a distance, the pair counts as equal.
                if (d1 != -1) return -1;
                if (d2 != -1) return 1;

                return 0;
            });
        } else
            ListHelper.sort(this.busStops, (o1, o2) -> {
                BusStop bsn1 = DataMall.getBusStop(ctx, o1);
                BusStop bsn2 = DataMall.getBusStop(ctx, o2);
                return bsn1.getTitle().compareTo(bsn2.getTitle());
            });
    }

    /**
     * Sorts on every call and returns the internal list itself, not a copy, so changes made by the
     * caller change this journey.
     */
    public List<String> getBusStops(Context ctx) {
        sortBusStops(ctx);
        return busStops;
    }

    /**
     * An unknown stop gets a fresh empty list that is not stored in busServices.
     */
    public List<String> getBusServices(String busStop) {
        return busServices.containsKey(busStop) ? busServices.get(busStop) : new ArrayList<>();
    }

    /**
     * Builds a short label from the schedule JSON: the days first, then "start-end" in lower case.
     * For example, days Mon to Fri plus Sat with both times gives "Weekdays, Sat, <start>-<end>",
     * and days Sat and Sun alone give "Weekends". Day strings it doesn't know are ignored. A null
     * schedule gives "", and on a parse error the text built so far is returned.
     */
    public String getScheduleDescription(Context ctx) {
        StringBuilder buf = new StringBuilder();
        try {
            if (null == this.schedule) return "";
            // Indexes 0 to 6 stand for Mon to Sun, and index 7 stands for public holidays ("PH").
            boolean d[] = new boolean[8];
            for (int i = 0; i < d.length; ++i) d[i] = false;
            JSONObject schedule = new JSONObject(this.schedule);
            if (schedule.has("days")) {
                JSONArray days = schedule.getJSONArray("days");
                for (int i = 0; i < days.length(); ++i) {
                    String day = days.getString(i);
                    switch (day) {
                        case "Mon": d[0] = true; break;
                        case "Tue": d[1] = true; break;
                        case "Wed": d[2] = true; break;
                        case "Thu": d[3] = true; break;
                        case "Fri": d[4] = true; break;
                        case "Sat": d[5] = true; break;
                        case "Sun": d[6] = true; break;
                        case "PH": d[7] = true; break;
                    }
                }
                // With all five weekdays set, at most one extra is shown, in priority order Sat,
                // then Sun, then P.H. So Mon to Fri plus Sat plus PH shows only ", Sat".
                if (d[0] && d[1] && d[2] && d[3] && d[4]) {  // Mon-Fri
                    if (d[5] && d[6]) buf.append("Daily");  // Mon-Sun
                    else {  // Mon-Fri
                        buf.append("Weekdays");
                        if (d[5]) buf.append(", Sat");  // Mon-Sat
                        else if (d[6]) buf.append(", Sun");  // Mon-Fri + Sun
                        else if (d[7]) buf.append(", P.H.");  // Mon-Fri + P.H.
                    }
                } else {
                    // When the weekdays are not complete, each chosen weekday is listed in order,
                    // separated by commas. After them comes a single weekend or holiday token, and
                    // P.H. appears only when neither Sat nor Sun is set.
                    if (d[0]) buf.append("Mon");
                    if (d[1]) {
                        if (buf.length() > 0) buf.append(", ");
                        buf.append("Tue");
                    }
                    if (d[2]) {
                        if (buf.length() > 0) buf.append(", ");
                        buf.append("Wed");
                    }
                    if (d[3]) {
                        if (buf.length() > 0) buf.append(", ");
                        buf.append("Thu");
                    }
                    if (d[4]) {
                        if (buf.length() > 0) buf.append(", ");
                        buf.append("Fri");
                    }
                    if (d[5] && d[6]) {  // Sat-Sun
                        if (buf.length() > 0) buf.append(", ");
                        buf.append("Weekends");
                    } else if (d[5]) {  // Sat
                        if (buf.length() > 0) buf.append(", ");
                        buf.append("Sat");
                    } else if (d[6]) {  // Sun
                        if (buf.length() > 0) buf.append(", ");
                        buf.append("Sun");
                    } else if (d[7]) {  // P.H.
                        if (buf.length() > 0) buf.append(", ");
                        buf.append("P.H.");
                    }
                }
            }
            // The time range is added only when both keys are present. A schedule with only
            // startTime shows no time.
            if (schedule.has("startTime") && schedule.has("endTime")) {
                if (buf.length() > 0) buf.append(", ");
                buf.append(schedule.getString("startTime").toLowerCase()).append("-").append(schedule.getString("endTime").toLowerCase());
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return buf.toString();
    }

    /**
     * The field changes even if the database update fails. Such a failure is only logged, so
     * memory and storage can then differ.
     */
    public void setName(Context ctx, String name) {
        this.name = name;
        try { DBHelper.getPreferenceDatabase(ctx).execSQL("update journey set title=? where id=?", new String[]{this.name, this.id}); }
        catch (Exception e) { Logger.error(e); }
    }

    /**
     * A null schedule makes org.json's put remove the "schedule" key, so later loads read the
     * schedule back as null. this.schedule is set before parsing, so a string that is not valid
     * JSON still changes the field, while the data blob and the row stay as they were.
     */
    public void setSchedule(Context ctx, String schedule) {
        this.schedule = schedule;
        try {
            SQLiteDatabase db = DBHelper.getPreferenceDatabase(ctx);
            JSONObject data = null != this.data ? new JSONObject(this.data) : new JSONObject();
            if (null != schedule) data.put("schedule", new JSONObject(schedule));
            else data.put("schedule", null);
            this.data = data.toString();
            Logger.debug("#: schedule: %s", this.data);
            db.execSQL("update journey set data=? where id=?", new String[]{this.data, this.id});
        } catch (Exception e) { Logger.error(e); }
    }

    public boolean containsBusStop(String busStop) { return this.busStops.contains(busStop);    }

    /**
     * New stops go to the front of the list and get an empty service list. The insert statement
     * runs even when the stop is already in the list. No per-stop data is cached here, so getView
     * returns "list" until setView is called.
     */
    public void addBusStop(Context ctx, String busStop) {
        if (!this.busStops.contains(busStop)) {
            this.busStops.add(0, busStop);
            this.busServices.put(busStop, new ArrayList<>());
        }
        try {
            DBHelper.getPreferenceDatabase(ctx).execSQL("insert or replace into journey_bus_stop (journey_id,bus_stop_id) values (?,?)", new String[]{this.id, busStop});
        } catch (Exception e) { Logger.error(e); }
    }

    /**
     * Removes the stop from both in-memory collections and then deletes its journey_bus_stop row
     * for this journey.
     */
    public void removeBusStop(Context ctx, String busStop) {
        this.busStops.remove(busStop);
        this.busServices.remove(busStop);
        try {
            DBHelper.getPreferenceDatabase(ctx).execSQL("delete from journey_bus_stop where journey_id=? and bus_stop_id=?", new String[]{this.id, busStop});
        } catch (Exception e) { Logger.error(e); }
    }

    /**
     * Returns "list" when the stop has no cached data, when the data has no "view" key, or when
     * parsing fails.
     */
    public String getView(String busStop) {
        String view = "list";
        try {
            String data = dataMap.get(busStop);
            if (null != data) {
                JSONObject json = new JSONObject(data);
                if (json.has("view")) view = json.getString("view");
            }
        } catch (Exception e) { Logger.error(e); }
        return view;
    }

    /**
     * Merges into the stop's existing JSON so that its "filter" survives. The cache is updated
     * before the database write, so a failed write leaves the cache ahead of the row.
     */
    public void setView(Context ctx, String busStop, String view) {
        try {
            SQLiteDatabase db = DBHelper.getPreferenceDatabase(ctx);
            JSONObject json = null != dataMap.get(busStop) ? new JSONObject(dataMap.get(busStop)) : new JSONObject();
            json.put("view", view);
            String data = json.toString();
            dataMap.put(busStop, data);
            db.execSQL("update journey_bus_stop set data=? where journey_id=? and bus_stop_id=?", new String[]{data, this.id, busStop});
        } catch (Exception e) { Logger.error(e); }
    }

    /**
     * Always returns a new list. The list is empty when the stop has no data or no "filter" array,
     * or when parsing fails partway, in which case the entries read so far are kept.
     */
    public List<String> getFilter(String busStop) {
        List<String> filter = new ArrayList<>();
        try {
            String data = dataMap.get(busStop);
            if (null != data) {
                JSONObject json = new JSONObject(data);
                if (json.has("filter")) {
                    JSONArray jsFilter = json.getJSONArray("filter");
                    for (int index = 0; index < jsFilter.length(); ++index) filter.add(jsFilter.getString(index));
                }
            }
        } catch (Exception e) { Logger.error(e); }
        return filter;
    }

    /**
     * Replaces the whole filter array and keeps the "view" key. An empty list stores an empty
     * array instead of removing the key.
     */
    public void setFilter(Context ctx, String busStop, List<String> filter) {
        try {
            SQLiteDatabase db = DBHelper.getPreferenceDatabase(ctx);
            String data = dataMap.get(busStop);
            JSONObject json = null != data ? new JSONObject(data) : new JSONObject();
            JSONArray jsFilter = new JSONArray();
            for (String f : filter)  jsFilter.put(f);
            json.put("filter", jsFilter);
            data = json.toString();
            dataMap.put(busStop, data);
            db.execSQL("update journey_bus_stop set data=? where journey_id=? and bus_stop_id=?", new String[]{data, this.id, busStop});
        } catch (Exception e) { Logger.error(e); }
    }

    /**
     * Any value other than "location" makes sortBusStops order stops by title.
     */
    public String getSortCriteria() {
        String sort = "location";
        try {
            if (null != this.data) {
                JSONObject data = new JSONObject(this.data);
                if (data.has("sort")) sort = data.getString("sort");
            }
        } catch (Exception e) { Logger.error(e); }
        return sort;
    }

    /**
     * Merges "sort" into the existing data blob so that the stored schedule is kept, then writes
     * the whole blob back to the journey row.
     */
    public void setSortCriteria(Context ctx, String sort) {
        try {
            SQLiteDatabase db = DBHelper.getPreferenceDatabase(ctx);
            JSONObject data = null != this.data ? new JSONObject(this.data) : new JSONObject();
            data.put("sort", sort);
            this.data = data.toString();
            db.execSQL("update journey set data=? where id=?", new String[]{this.data, this.id});
        } catch (Exception e) { Logger.error(e); }
    }

    /**
     * Returns the journeys ordered by title without regard to case. If a query or read fails, the
     * summaries gathered so far are returned.
     */
    public static List<JourneySummary> getJourneys(Context ctx) {
        List<JourneySummary> journeys = new ArrayList<>();
        try {
            Cursor cursor = DBHelper.getPreferenceDatabase(ctx).rawQuery("select id,title,data from journey order by lower(title) asc", null);
            while (cursor.moveToNext()) journeys.add(new JourneySummary(cursor.getString(0), cursor.getString(1), getScheduleFromJourneyData(cursor.getString(2))));
            cursor.close();
        } catch (Exception e) { Logger.error(e); }
        return journeys;
    }

    /**
     * Returns the "schedule" object re-serialised as a string. It returns null when the data is
     * null, has no such key, or can't be parsed.
     */
    private static String getScheduleFromJourneyData(String data) {
        if (null != data) {
            try {
                JSONObject json = new JSONObject(data);
                if (json.has("schedule")) {
                    Logger.debug("#: schedule is %s", json.getJSONObject("schedule").toString());
                    return json.getJSONObject("schedule").toString();
                }
            } catch (Exception e) { Logger.error(e); }
        }
        return null;
    }

    /**
     * Returns null when no journey row matches the id. Stops are read in query order and each one
     * is put at the front, so the list starts in reverse order until getBusStops sorts it. Stop
     * ids that DataMall does not know are skipped, and a null data column is cached as "{}".
     */
    public static Journey getJourney(Context ctx, String id) {
        Journey journey = null;
        try {
            SQLiteDatabase db = DBHelper.getPreferenceDatabase(ctx);
            Cursor cursor = db.rawQuery("select id,title,data from journey where id=?", new String[]{id});
            if (cursor.moveToNext()) {
                journey = new Journey();
                journey.id = cursor.getString(0);
                journey.name = cursor.getString(1);
                journey.schedule = getScheduleFromJourneyData(cursor.getString(2));
                // The raw blob is kept so that later setters merge into it and keep keys they
                // don't touch.
                journey.data = cursor.getString(2);
            }
            cursor.close();
            cursor = db.rawQuery("select bus_stop_id,data from journey_bus_stop where journey_id=?", new String[]{id});
            while (cursor.moveToNext()) {
                String busStop = cursor.getString(0);
                if (!journey.busStops.contains(busStop) && DataMall.existsBusStop(ctx, busStop)) {
                    journey.busStops.add(0, busStop);
                    journey.busServices.put(busStop, new ArrayList<>());
                    journey.dataMap.put(busStop, cursor.isNull(1) ? "{}" : cursor.getString(1));
                }
            }
            cursor.close();
        } catch (Exception e) { Logger.error(e); }
        return journey;
    }

    /**
     * Deletes and reinserts the journey row with only its id and title, so any stored schedule or
     * sort setting is lost. journey_bus_stop rows are left alone, but the returned object has no
     * stops loaded.
     */
    public static Journey recreateJourney(Context ctx, String id, String name) {
        Journey journey = new Journey();
        journey.id = id;
        journey.name = name;
        try {
            SQLiteDatabase db = DBHelper.getPreferenceDatabase(ctx);
            db.execSQL("delete from journey where id=?", new String[]{id});
            db.execSQL("insert into journey (id,title) values (?,?)", new String[]{journey.id, journey.name});
        } catch (Exception e) { Logger.error(e); }
        return journey;
    }

    /**
     * Gets a random UUID as its id. The returned journey has no stops and null data, so the sort
     * setting defaults to "location" and the schedule is null.
     */
    public static Journey createJourney(Context ctx, String name) {
        Journey journey = new Journey();
        journey.id = UUID.randomUUID().toString();
        journey.name = name;
        try {
            DBHelper.getPreferenceDatabase(ctx).execSQL("insert or replace into journey (id,title) values (?,?)", new String[]{journey.id, journey.name});
        } catch (Exception e) { Logger.error(e); }
        return journey;
    }

    /**
     * Deletes the journey row first and then all of its stop rows. If the first delete throws, the
     * second one does not run.
     */
    public static void deleteJourney(Context ctx, String id) {
        try {
            SQLiteDatabase db = DBHelper.getPreferenceDatabase(ctx);
            db.execSQL("delete from journey where id=?", new String[]{id});
            db.execSQL("delete from journey_bus_stop where journey_id=?", new String[]{id});
        } catch (Exception e) { Logger.error(e); }
    }

    /**
     * Scores each journey: it starts at 0, a schedule's day list adds 1 on a match and sets -1
     * otherwise, startTime adds 1 when now is at or after it, and endTime adds 1 when now is at or
     * before it. The highest score wins. For example, a Mon to Fri 07:00 to 09:00 journey scores 3
     * on a Tuesday at 08:00 and beats an unscheduled journey at 0, but at 10:00 it scores -1 and
     * the unscheduled one wins. journeys must be non-empty, because the final get(0) throws on an
     * empty list.
     */
    public static JourneySummary getRelevantJourney(Context ctx, List<JourneySummary> journeys) {
        try {
            Calendar today = Calendar.getInstance();
            today.setTime(TimeHelper.getCurrentTime());
            today.set(Calendar.MILLISECOND, 0);
            boolean isPublicHoliday = CalendarHelper.isPublicHoliday(ctx);
            Logger.debug("#: today: %d PH: %s", today.get(Calendar.DAY_OF_WEEK), isPublicHoliday);

            final List<int[]> journeyRanks = new ArrayList<>();  // 最も合致する = 1) 曜日 2) 開始時間 3) 終了時間 ... 該非する = -1
            for (int i = 0; i < journeys.size(); ++i) {
                final JourneySummary journey = journeys.get(i);
                // Each entry holds the index into journeys and the running score. A journey with
                // no schedule keeps a score of 0.
                journeyRanks.add(new int[]{i, 0});
                if (journey.getSchedule() == null) continue;
                try {
                    JSONObject schedule = new JSONObject(journey.getSchedule());
                    if (schedule.has("days")) {
                        boolean isMatchingDay = false;
                        JSONArray jsDays = schedule.getJSONArray("days");
                        for (int i2 = 0; i2 < jsDays.length(); ++i2) {
                            String jsDay = jsDays.getString(i2);
                            Logger.debug("#: journey: %s: day: %s", journey.getName(), jsDay);
                            // On a public holiday, no weekday name matches and only "PH" does. The
                            // loop stops at the first match.
                            switch (jsDay) {
                                case "Mon":
                                    isMatchingDay = !isPublicHoliday && today.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY;
                                    break;
                                case "Tue":
                                    isMatchingDay = !isPublicHoliday && today.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY;
                                    break;
                                case "Wed":
                                    isMatchingDay = !isPublicHoliday && today.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY;
                                    break;
                                case "Thu":
                                    isMatchingDay = !isPublicHoliday && today.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY;
                                    break;
                                case "Fri":
                                    isMatchingDay = !isPublicHoliday && today.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY;
                                    break;
                                case "Sat":
                                    isMatchingDay = !isPublicHoliday && today.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY;
                                    break;
                                case "Sun":
                                    isMatchingDay = !isPublicHoliday && today.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
                                    break;
                                case "PH":
                                    isMatchingDay = isPublicHoliday;
                                    break;
                            }
                            if (isMatchingDay) break;
                        }
                        if (isMatchingDay) {
                            Logger.debug("#: journey: %s: day matched", journey.getName());
                            ++journeyRanks.get(i)[1];
                        } else {
                            Logger.debug("#: journey: %s: day mismatched", journey.getName());
                            journeyRanks.get(i)[1] = -1;
                        }
                    }
                    // The time checks are skipped once the day check has set -1, so a failed day
                    // can't be raised back up.
                    if (journeyRanks.get(i)[1] != -1 && schedule.has("startTime")) {
                        if (TimeHelper.getTimeAsInteger(today.getTime()) >= TimeHelper.parseTimeAsInteger(schedule.getString("startTime"))) {
                            Logger.debug("#: journey: %s: start time matched", journey.getName());
                            ++journeyRanks.get(i)[1];
                        } else {
                            Logger.debug("#: journey: %s: start time mismatched", journey.getName());
                            journeyRanks.get(i)[1] = -1;
                        }
                    }
                    if (journeyRanks.get(i)[1] != -1 && schedule.has("endTime")) {
                        if (TimeHelper.getTimeAsInteger(today.getTime()) <= TimeHelper.parseTimeAsInteger(schedule.getString("endTime"))) {
                            Logger.debug("#: journey: %s: end time matched", journey.getName());
                            ++journeyRanks.get(i)[1];
                        } else {
                            Logger.debug("#: journey: %s: end time mismatched", journey.getName());
                            journeyRanks.get(i)[1] = -1;
                        }
                    }
                } catch (Exception e) { Logger.error(e); }
            }

            if (journeyRanks.size() > 0) {
                // Sorts in descending order of score, so index 0 holds the best match.
                ListHelper.sort(journeyRanks, (lhs, rhs) -> ((Integer)rhs[1]).compareTo(lhs[1]));
                int[] journeyRank = journeyRanks.get(0);
                Logger.debug("#: return index: %d, rank: %d", journeyRank[0], journeyRank[1]);
                return journeys.get(journeyRank[0]);
            }
        } catch (Exception e) { Logger.error(e); }
        // This is reached only when an exception escaped the ranking, and it falls back to the
        // first journey.
        return journeys.get(0);
    }

    /**
     * Counts the journeys that do not yet contain this stop. It returns true when at least one
     * does not, and false if the query fails.
     */
    public static boolean canAddBusStopToJourney(Context ctx, String busStop) {
        int total = 0;
        try {
            Cursor cursor = DBHelper.getPreferenceDatabase(ctx).rawQuery("select count(*) from journey where id not in (select journey_id from journey_bus_stop where bus_stop_id=?)", new String[]{busStop});
            if (cursor.moveToNext()) total = cursor.getInt(0);
            cursor.close();
        } catch (Exception e) { Logger.error(e); }
        return total > 0;
    }

    /**
     * Returns the same set of journeys that canAddBusStopToJourney counts, sorted by title without
     * regard to case.
     */
    public static List<JourneySummary> getJourneysToAddBusStop(Context ctx, String busStop) {
        List<JourneySummary> journeys = new ArrayList<>();
        try {
            Cursor cursor = DBHelper.getPreferenceDatabase(ctx).rawQuery("select id,title,data from journey where id not in (select journey_id from journey_bus_stop where bus_stop_id=?) order by lower(title) asc", new String[]{busStop});
            while (cursor.moveToNext()) journeys.add(new JourneySummary(cursor.getString(0), cursor.getString(1), getScheduleFromJourneyData(cursor.getString(2))));
            cursor.close();
        } catch (Exception e) { Logger.error(e); }
        return journeys;
    }

}
