/*
 * Loads bus stops and bus services from the local SQLite bus database into static lists and maps,
 * and answers id lookups, keyword searches, nearest-stop queries and route queries from those
 * caches or from further SQL. ensureData fills the caches once, and most public methods call it
 * before touching busStopMap or busServiceMap. ensureBusTerminals builds the terminal list on top
 * of getBusStop, and the arrival-list builders join route rows with the cached services.
 * asyncGetBusArrivalInfo fetches live arrivals as JSON and splits them into per-visit entries for
 * a listener. Distances are written onto the shared BusStop objects, so each search overwrites
 * values that other holders of those objects see.
 */
package com.lorvavex.mybuskaki.domain;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.text.TextUtils;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.util.DBHelper;
import com.lorvavex.mybuskaki.util.ListHelper;
import com.lorvavex.mybuskaki.util.LocationHelper;
import com.lorvavex.mybuskaki.util.Logger;
import com.lorvavex.mybuskaki.util.NetworkHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state is static and built lazily. Nothing in this class resets the caches once they are set,
 * so they live as long as the class does.
 */
public class DataMall {

    /**
     * Holds every bus stop except non-stop ones, sorted by title. It stays null until ensureData
     * runs.
     */
    private static List<BusStop> allBusStops;
    private static List<BusService> allBusServices;
    /**
     * Subset of allBusServices without the numbers ending in A, B, C or T. It shares the same
     * BusService objects and is sorted the same way.
     */
    private static List<BusService> allNonShortTripBusServices;
    /**
     * Filled by ensureBusTerminals from the bus_terminal table. busTerminalMap indexes the same
     * objects by stop id for isBusTerminal.
     */
    private static List<BusStop> allBusTerminals;
    private static Map<String, BusStop> busTerminalMap;

    /**
     * Synchronized so that concurrent first callers cannot both build the lists. Each half runs
     * only while its list is null, and the list is assigned before the query runs. If the query
     * fails partway, the partly filled list stays non-null, the exception is swallowed, and later
     * calls do not load it again.
     */
    public static synchronized void ensureData(Context context) {
        if (allBusStops == null) {
            Logger.debug("#: loading all bus stops into memory ..");
            allBusStops = new ArrayList<>(5500);
            // Declared further down. Unlike allBusStops it receives every row, including non-stop
            // stops.
            busStopMap = new HashMap<>(5500);
            try {
                SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);
                // load all bus stops which are not non-stop
                Cursor c = db.rawQuery("select distinct bus_stop_id,title,road,latitude,longitude,non_stop from bus_stop", null);
                BusStop busStop;
                // Every row goes into busStopMap, so getBusStop and findOppositeBusStopOrNull can
                // return non-stop stops that searches and nearest-stop scans never see.
                while (c.moveToNext()) {
                    busStop = new BusStop();
                    busStop.setBusStopId(c.getString(0));
                    busStop.setTitle(c.getString(1));
                    busStop.setRoad(c.getString(2));
                    // Coordinates are set only when both columns are non-null. Elsewhere a
                    // latitude or longitude of 0 is treated as a stop with no position and is
                    // skipped for distances.
                    if (!c.isNull(3) && !c.isNull(4)) {
                        busStop.setLatitude(c.getFloat(3));
                        busStop.setLongitude(c.getFloat(4));
                    }
                    busStop.setNonStop(c.getInt(5) == 1);

                    // non-stop bus stops are not listed in allBusStops
                    if (!busStop.isNonStop()) {
                        allBusStops.add(busStop);
                    }
                    // The map is keyed by id. A repeated id replaces the earlier map entry, while
                    // allBusStops still holds both objects.
                    busStopMap.put(busStop.getBusStopId(), busStop);
                }
                c.close();
                // Sorting by title gives getAllBusStops and searchBusStops their alphabetical
                // order. findNearestBusStop also keeps the first of equally near stops in this
                // order.
                ListHelper.sort(allBusStops, (o1, o2) -> o1.getTitle().compareTo(o2.getTitle()));
                Logger.debug("#: %s bus stops loaded.", allBusStops.size());
            } catch (Exception ex) {
                // ignored
            }
        }
        if (allBusServices == null) {
            Logger.debug("#: loading all bus services into memory ..");
            allBusServices = new ArrayList<>(600);
            allNonShortTripBusServices = new ArrayList<>(600);
            busServiceMap = new HashMap<>();
            directionalBusServiceMap = new HashMap<>();
            try {
                SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);
                Cursor c = db.rawQuery("select service_number," +
                                "operator," +
                                "direction," +
                                "first_bus_stop_id," +
                                "last_bus_stop_id," +
                                "loop_location " +
                                "from bus_service order by service_number asc,direction asc",
                        null);
                String serviceNumber;
                String operator;
                String direction;
                String firstBusStopID;
                String lastBusStopID;
                String rawLoopLocation;
                String loopLocation;
                String loopLocationBusStopIds;
                BusService busService;
                // The query orders rows by number and then direction, so for a two-direction
                // service the row for direction 1 creates the object and the row for direction 2
                // merges into it. For example, rows ("10","1") and ("10","2") produce one
                // BusService with both first and last stop pairs set, DUAL_DIRECTION and a null
                // direction.
                while (c.moveToNext()) {
                    serviceNumber = c.getString(0);
                    operator = c.getString(1);
                    direction = c.getString(2);
                    firstBusStopID = c.getString(3);
                    lastBusStopID = c.getString(4);
                    rawLoopLocation = c.getString(5);
                    loopLocation = getLoopLocation(rawLoopLocation);
                    loopLocationBusStopIds = getLoopLocationBusStopIds(rawLoopLocation);

                    // For a merge row only the first and last stop ids are used. Its operator and
                    // loop location are ignored, and the type becomes DUAL_DIRECTION even if the
                    // first row had set LOOP.
                    if (busServiceMap.containsKey(serviceNumber)) {
                        busService = busServiceMap.get(serviceNumber);
                        if (direction.equals("1")) {
                            busService.setDirection1FirstBusStopID(firstBusStopID);
                            busService.setDirection1LastBusStopID(lastBusStopID);
                        } else {
                            busService.setDirection2FirstBusStopID(firstBusStopID);
                            busService.setDirection2LastBusStopID(lastBusStopID);
                        }
                        busService.setDirectionType(BusService.DUAL_DIRECTION);
                        // A null direction marks the merged object as not bound to one direction.
                        // getDirectionalBusService produces per-direction objects by cloning it
                        // with a direction.
                        busService.setDirection(null);
                    } else {
                        busService = new BusService();
                        busService.setServiceNumber(serviceNumber);
                        busService.setOperator(operator);
                        busService.setDirectional(false);
                        busService.setDirection(direction);
                        busService.setVisit(1);
                        if (direction.equals("1")) {
                            busService.setDirection1FirstBusStopID(firstBusStopID);
                            busService.setDirection1LastBusStopID(lastBusStopID);
                            busService.setDirectionType(BusService.SINGLE_DIRECTION);
                        } else {
                            busService.setDirection2FirstBusStopID(firstBusStopID);
                            busService.setDirection2LastBusStopID(lastBusStopID);
                            busService.setDirectionType(BusService.SINGLE_DIRECTION);
                        }
                        // A loop location overrides SINGLE_DIRECTION. When the raw value holds
                        // only a parenthesised id, such as "(123)", the stripped location is empty
                        // and the service stays SINGLE_DIRECTION.
                        if (!TextUtils.isEmpty(loopLocation)) {
                            busService.setLoopLocation(loopLocation);
                            busService.setLoopBusStopIds(loopLocationBusStopIds);
                            // -- if the service specifies a loop location
                            busService.setDirectionType(BusService.LOOP);
                        }
                        allBusServices.add(busService);
                        // Only the suffix is checked. For example, "10A" goes only into
                        // allBusServices, while "10" and "10e" also go into the short list.
                        if (!busService.getServiceNumber().endsWith("A") &&
                                !busService.getServiceNumber().endsWith("B") &&
                                !busService.getServiceNumber().endsWith("C") &&
                                !busService.getServiceNumber().endsWith("T")) {
                            allNonShortTripBusServices.add(busService);
                        }
                        busServiceMap.put(serviceNumber, busService);
                    }
                }
                c.close();
                // Both lists are sorted by getNormalizedServiceNumber rather than the raw string
                // the SQL ordered by.
                ListHelper.sort(allBusServices,
                        (o1, o2) -> o1.getNormalizedServiceNumber().compareTo(o2.getNormalizedServiceNumber()));
                ListHelper.sort(allNonShortTripBusServices,
                        (o1, o2) -> o1.getNormalizedServiceNumber().compareTo(o2.getNormalizedServiceNumber()));
                Logger.debug("#: %d bus services loaded.", allBusServices.size());
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Every parenthesised run of digits is removed and the ends are trimmed. For example, "Depot
     * ()" gives "Depot", "(123)" gives an empty string, and null gives null. Inner spacing is
     * kept, so "A (1) B (2)" becomes "A  B" with two spaces.
     */
    private static String getLoopLocation(String rawLoopLocation) {
        String loopLocation = null;
        if (rawLoopLocation != null) {
            // raw location: Jurong Point (25009)
            loopLocation = rawLoopLocation.replaceAll("\\(\\d*\\)", "").trim(); // Jurong Point
        }
        return loopLocation;
    }

    /**
     * Collects the digits inside each parenthesised group in order and joins them with commas. For
     * example, "X (1) Y (22)" gives "1,22". Text without such a group gives null, while "X ()"
     * counts as found and gives an empty string.
     */
    private static String getLoopLocationBusStopIds(String rawLoopLocation) {
        String loopLocationBusStopIds = null;
        if (rawLoopLocation != null) {
            // raw location: Jurong Point (25009)
            Pattern pattern = Pattern.compile("\\(\\d*\\)");
            Matcher matcher = pattern.matcher(rawLoopLocation);
            boolean found = false;
            StringBuilder ids = new StringBuilder();
            // Each match spans the brackets, so start+1 to end-1 is just the digits.
            while (matcher.find()) {
                found = true;
                if (ids.length() > 0) {
                    ids.append(',');
                }
                // +1 omits '(' and -1 omits ')'
                ids.append(rawLoopLocation.substring(matcher.start() + 1, matcher.end() - 1));
            }
            if (found) {
                loopLocationBusStopIds = ids.toString();
            }
        }
        return loopLocationBusStopIds;
    }

    /**
     * Returns the cached list itself, so a caller that sorts or edits it changes what every other
     * caller sees.
     */
    public static List<BusStop> getAllBusStops(Context context) {
        ensureData(context);
        return allBusStops;
    }

    /**
     * Unlike ensureData, this method is neither synchronized nor guarded by a try block. A
     * database error propagates to the caller, and concurrent first calls can each build the
     * lists.
     */
    private static void ensureBusTerminals(Context context) {
        if (allBusTerminals == null) {
            busTerminalMap = new HashMap<>();
            allBusTerminals = new ArrayList<>();
            SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);
            Cursor c = db.rawQuery("select bus_stop_id from bus_terminal", null);
            BusStop busTerminal;
            while (c.moveToNext()) {
                // getBusStop never returns null: a terminal id missing from busStopMap gets a
                // placeholder stop titled with the id.
                busTerminal = getBusStop(context, c.getString(0));
                allBusTerminals.add(busTerminal);
                busTerminalMap.put(busTerminal.getBusStopId(), busTerminal);
            }
            c.close();
        }
    }

    /**
     * Sets a distance on each terminal, or -1 when location services are off, the location is null
     * or the terminal has a 0 coordinate. The shared list is then re-sorted by title and returned.
     */
    public static List<BusStop> getBusTerminals(Context context, Location location) {
        ensureBusTerminals(context);
        boolean locationServiceAvailable = LocationHelper.isLocationServiceAvailable(context);
        for (BusStop busTerminal : allBusTerminals) {
            if (locationServiceAvailable && location != null &&
                    busTerminal.getLatitude() != 0 && busTerminal.getLongitude() != 0) {
                busTerminal.setDistance(LocationHelper.computeDistance(location, busTerminal.getLocation()));
            } else {
                busTerminal.setDistance(-1);
            }
        }
        // The sort runs on the cached list on every call, so any order a caller imposed is reset.
        ListHelper.sort(allBusTerminals, (o1, o2) -> o1.getTitle().compareTo(o2.getTitle()));
        return allBusTerminals;
    }

    /**
     * Builds the terminal cache on first use, so this method can run a query even when only a yes
     * or no answer is wanted.
     */
    public static boolean isBusTerminal(Context context, String busStopID) {
        ensureBusTerminals(context);
        return busTerminalMap.containsKey(busStopID);
    }

    public static List<BusService> getAllBusServices(Context context) {
        ensureData(context);
        return allBusServices;
    }

    /**
     * Any exception is logged and the regions read so far are returned, so the result may be empty
     * or partial rather than failing.
     */
    public static List<String> getAllRegions(Context context) {
        List<String> regions = new ArrayList<>();
        try {
            SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);
            Cursor c = db.rawQuery("select title from region order by title asc",
                    null);
            while (c.moveToNext()) {
                regions.add(c.getString(0));
            }
            c.close();
            ListHelper.sort(regions, (o1, o2) -> o1.compareTo(o2));
        } catch (Exception ex) {
            Logger.error(ex);
        }
        return regions;
    }

    public static List<String> getRoads(Context context, String region) {
        List<String> roads = new ArrayList<>();
        try {
            SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);
            // The region is matched by title through a subquery. An unknown title makes region_id
            // compare to NULL, which selects no rows and yields an empty list.
            Cursor c = db.rawQuery("select distinct road from bus_stop " +
                            "where region_id=(select region_id from region where title=?)" +
                            " order by road asc",
                    new String[] { region });
            while (c.moveToNext()) {
                roads.add(c.getString(0));
            }
            c.close();
            ListHelper.sort(roads, (o1, o2) -> o1.compareTo(o2));
        } catch (Exception ex) {
            Logger.error(ex);
        }
        return roads;
    }

    /**
     * Finds service numbers that stop anywhere on the given road within the given region. Each
     * number is then resolved through the cached merged services.
     */
    public static List<BusService> getBusServicesByRegionAndRoad(Context context, String region, String road) {
        List<BusService> busServices = new ArrayList<>();
        try {
            SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);
            Cursor c = db.rawQuery("select distinct service_number from bus_route " +
                            "where bus_stop_id in (select distinct bus_stop_id from bus_stop where " +
                            "region_id=(select region_id from region where title=?) and" +
                            " road=?)",
                    new String[] { region, road });
            while (c.moveToNext()) {
                // getBusService calls ensureData, so this method also loads the caches on first
                // use even though it starts with a direct query.
                busServices.add(getBusService(context, c.getString(0)));
            }
            c.close();
            ListHelper.sort(busServices,
                    (o1, o2) -> o1.getNormalizedServiceNumber().compareTo(o2.getNormalizedServiceNumber()));
        } catch (Exception ex) {
            Logger.error(ex);
        }
        return busServices;
    }

    /**
     * Maps every stop id, non-stop ones included, to the shared BusStop object. It is filled by
     * ensureData.
     */
    private static Map<String, BusStop> busStopMap;

    /**
     * Maps a service number to its merged BusService, which holds one or both directions.
     */
    private static Map<String, BusService> busServiceMap;

    /**
     * Looked up under "number#direction" keys by getDirectionalBusService and under plain numbers
     * by getBusService and existsBusService. It is created empty in ensureData.
     */
    private static Map<String, BusService> directionalBusServiceMap;

    /**
     * Returns an empty string for an unknown id, including ids that fail to load, instead of null.
     */
    public static String getBusStopTitleById(Context context, String id) {
        ensureData(context);
        return busStopMap.containsKey(id) ? busStopMap.get(id).getTitle() : "";
    }

    /**
     * First guesses the opposite stop by swapping a final digit 1 for 9 or 9 for 1, so "12341"
     * guesses "12349". If the guess is not a known stop, it falls back to the opp_bus_stop table,
     * searched in both columns. Ids ending in other digits go straight to the table. busStopID
     * must not be null.
     */
    public static BusStop findOppositeBusStopOrNull(Context context, String busStopID) {
        ensureData(context);
        String oppStopID = null;
        if (busStopID.endsWith("1")) // Even numbered road (e.g. 52089)
        {
            int len = busStopID.length();
            oppStopID = busStopID.substring(0, len - 1) + "9";
        } else if (busStopID.endsWith("9")) // Odd numbered road (e.g. 52099)
        {
            int len = busStopID.length();
            oppStopID = busStopID.substring(0, len - 1) + "1";
        }

        // Search map
        if (oppStopID != null && busStopMap.containsKey(oppStopID)) {
            return busStopMap.get(oppStopID);
        }

        // Search from database
        SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);
        // The union searches the pair in either order. A row found here replaces the guessed id
        // before the final map check.
        Cursor c = db.rawQuery("select opp_bus_stop_id from opp_bus_stop where bus_stop_id=? union " +
                        "select bus_stop_id from opp_bus_stop where opp_bus_stop_id=?",
                new String[] { busStopID, busStopID });
        // Only the first row is used. With no row, the failed guess or null stays, and the method
        // returns null.
        if (c.moveToNext()) {
            oppStopID = c.getString(0);
        }
        c.close();
        if (oppStopID != null && busStopMap.containsKey(oppStopID)) {
            return busStopMap.get(oppStopID);
        } else {
            return null;
        }
    }

    public static boolean existsBusStop(Context context, String busStopID) {
        ensureData(context);
        return busStopMap.containsKey(busStopID);
    }

    /**
     * Never returns null. An unknown id yields a new placeholder whose title is the id and whose
     * road is "-". That placeholder is not added to busStopMap, so each miss builds a fresh one.
     */
    public static BusStop getBusStop(Context context, String id) {
        ensureData(context);
        if (busStopMap.containsKey(id)) {
            return busStopMap.get(id);
        } else {
            Logger.error("cannot find bus stop with id: %s", id);
            BusStop busStop = new BusStop();
            busStop.setBusStopId(id);
            busStop.setTitle(id);
            busStop.setRoad("-");
            return busStop;
        }
    }

    public static BusStop getBusStopOrNull(Context context, String id) {
        ensureData(context);
        return busStopMap.containsKey(id) ? busStopMap.get(id) : null;
    }

    /**
     * Linear scan over allBusStops, so non-stop stops are never returned. The comparison is
     * strict, so among equally near stops the first in title order wins. Returns null for a null
     * location or when no distance can be computed.
     */
    public static BusStop findNearestBusStop(Context context, Location location) {
        ensureData(context);
        BusStop nearestBusStop = null;
        if (location != null) {
            int nearestDistance = Integer.MAX_VALUE;
            int distance;
            for (BusStop busStop : allBusStops) {
                if (busStop.getLatitude() == 0 || busStop.getLongitude() == 0) {
                    continue;
                }
                distance = LocationHelper.computeDistance(location, busStop.getLocation());
                if (distance == -1) {
                    // Ignoring bus stops whose distance cannot be computed
                    continue;
                }
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearestBusStop = busStop;
                }
            }
        }
        return nearestBusStop;
    }

    /**
     * Splits on any run of commas and whitespace and lowercases each token. For example, " Bus,
     * Stop  12" gives ["bus","stop","12"]: the leading separator produces an empty first token,
     * which is dropped.
     */
    private static List<String> extractSearchKeywords(String query) {
        List<String> keywords = new ArrayList<>();
        String[] tokens = query.split("[,\\s]+");
        String token;
        for (String rawToken : tokens) {
            token = rawToken.trim().toLowerCase();
            if (!token.equals("")) {
                keywords.add(token);
            }
        }
        return keywords;
    }

    /**
     * A stop matches only when every keyword matches its id as a prefix or its lowercased title or
     * road as a substring. For example, "12 road" needs an id starting with "12" or "12" in the
     * title or road, and also "road" somewhere. Matching stops also get a distance, or -1 when
     * none can be computed.
     */
    public static List<BusStop> searchBusStops(Context context, String query, Location location) {
        List<BusStop> allBusStops = getAllBusStops(context);
        List<BusStop> matchingBusStops = new ArrayList<>();

        boolean locationServiceAvailable = LocationHelper.isLocationServiceAvailable(context);
        // A query of only spaces or commas is not empty here but yields no keywords, so every stop
        // matches through the inner loop.
        if (!TextUtils.isEmpty(query)) {
            List<String> keywords = extractSearchKeywords(query);
            boolean matches;
            String id;
            String title;
            String road;
            for (BusStop busStop : allBusStops) {
                matches = true;
                id = busStop.getBusStopId();
                title = busStop.getTitle().toLowerCase();
                road = busStop.getRoad().toLowerCase();
                for (String keyword : keywords) {
                    if (!(id.startsWith(keyword) ||
                            title.contains(keyword) ||
                            road.contains(keyword))) {
                        matches = false;
                        break;
                    }
                }
                if (matches) {
                    if (locationServiceAvailable && location != null &&
                            busStop.getLatitude() != 0 && busStop.getLongitude() != 0) {
                        busStop.setDistance(LocationHelper.computeDistance(location, busStop.getLocation()));
                    } else {
                        busStop.setDistance(-1);
                    }
                    matchingBusStops.add(busStop);
                }
            }
        } else {
            // An empty or null query returns all non-stop stops, each with a fresh distance or -1.
            for (BusStop busStop : allBusStops) {
                if (locationServiceAvailable && location != null && busStop.getLatitude() != 0 && busStop.getLongitude() != 0) {
                    busStop.setDistance(LocationHelper.computeDistance(location, busStop.getLocation()));
                } else {
                    busStop.setDistance(-1);
                }
                matchingBusStops.add(busStop);
            }
        }
        // The result is ordered by title, not by distance. The distance values are left for the
        // caller to use.
        ListHelper.sort(matchingBusStops, (o1, o2) -> o1.getTitle().compareTo(o2.getTitle()));
        return matchingBusStops;
    }

    public static List<BusStop> findNearestBusStops(Context context, Location location) {
        return findNearestBusStops(context, location, false);
    }

    /**
     * Computes distances for stops with a position, sorts ascending with -1 last, and keeps stops
     * up to the first one beyond the configured range. If that cut leaves no more than the
     * configured minimum, the minimum count is used instead. For example, with range 500, minimum
     * 3 and distances 100, 300, 700 and beyond, the first stop beyond the range is at index 2, 2 ≤
     * 3, so 3 stops are returned.
     */
    public static List<BusStop> findNearestBusStops(Context context,
                                                    Location location,
                                                    boolean findOpposite) {
        if (location == null) {
            Logger.debug("#: no location available: completed.");
            return new ArrayList<>();
        }
        int nearbyBusStopsDistanceRange = Configurations.getNearbyBusStopsDistanceRange();
        int minimumNearbyBusStops = Configurations.getMinimumNearbyBusStops();
        List<BusStop> all = getAllBusStops(context);
        List<BusStop> copy = new ArrayList<>();
        for (BusStop busStop : all) {
            // Stops without coordinates are left out entirely rather than given -1. The distances
            // written here land on the shared objects returned by other calls.
            if (busStop.getLatitude() == 0 || busStop.getLongitude() == 0) {
                continue;
            }
            busStop.setDistance(LocationHelper.computeDistance(location, busStop.getLocation()));
            copy.add(busStop);
        }
        if (copy.size() > 1) {
            ListHelper.sort(copy, (o1, o2) -> {
                if (o1.getDistance() != -1 && o2.getDistance() != -1) {
                    return Integer.compare(o1.getDistance(), o2.getDistance());
                } else if (o1.getDistance() != -1) {
                    return -1;
                } else if (o2.getDistance() != -1) {
                    return 1;
                } else {
                    return 0;
                }
            });
        }

        // The index of the first stop beyond the range equals the number of stops within it. For
        // example, distances 100, 200, 300, 400, 900 with minimum 3 give 4.
        int nearbyBusStopsCount = 0;
        for (int i = 0; i < copy.size(); i++) {
            if (copy.get(i).getDistance() > nearbyBusStopsDistanceRange) {
                nearbyBusStopsCount = i;
                break;
            }
        }
        if (nearbyBusStopsCount <= minimumNearbyBusStops) {
            nearbyBusStopsCount = Math.min(copy.size(), minimumNearbyBusStops);
        }
        // subList is a view over the sorted copy. That copy is local, so the view does not expose
        // the shared cache.
        copy = copy.subList(0, nearbyBusStopsCount);
        List<BusStop> finalList;
        // For each kept stop, its opposite stop is added right after it when it is not already in
        // the kept set, and the combined list is then re-sorted by distance. An opposite stop
        // carries whatever distance was last stored on it; stops that are in allBusStops and have
        // coordinates got a fresh value in the loop above.
        if (findOpposite) {
            finalList = new ArrayList<>();
            BusStop oppositeBusStop;
            for (BusStop busStop : copy) {
                oppositeBusStop = findOppositeBusStopOrNull(context, busStop.getBusStopId());
                finalList.add(busStop);
                if (oppositeBusStop != null && !copy.contains(oppositeBusStop)) {
                    finalList.add(oppositeBusStop);
                }
            }
            if (finalList.size() > 1) {
                ListHelper.sort(finalList, (o1, o2) -> {
                    if (o1.getDistance() != -1 && o2.getDistance() != -1) {
                        return Integer.compare(o1.getDistance(), o2.getDistance());
                    } else if (o1.getDistance() != -1) {
                        return -1;
                    } else if (o2.getDistance() != -1) {
                        return 1;
                    } else {
                        return 0;
                    }
                });
            }
        } else {
            finalList = copy;
        }
        return finalList;
    }

    /**
     * In exact mode, a query that is letters then digits, or digits then letters, must equal a
     * service number ignoring case, and only the first hit is returned. For example, "10e" finds
     * "10e". Any other query is compared with each number after stripping its letters, so "10"
     * returns "10", "10A" and "10e". Non-exact mode ANDs substring keywords, and an empty query
     * returns all services.
     */
    public static List<BusService> searchBusServices(Context context, String query, boolean exactMatch) {
        List<BusService> allBusServices = getAllBusServices(context);
        List<BusService> matchingBusServices = new ArrayList<>();
        if (exactMatch) {
            String q = query.toLowerCase().trim();
            // The query has been lowercased and trimmed, so only lowercase letters need to appear
            // in the pattern.
            if (q.matches("([a-z]+[0-9]+)|([0-9]+[a-z]+)")) {
                for (BusService busService : allBusServices) {
                    Logger.debug("#: keywords contains letters %s %s",
                            busService.getServiceNumber().toLowerCase(), q);
                    if (busService.getServiceNumber().toLowerCase().equals(q)) {
                        matchingBusServices.add(busService);
                        break;
                    }
                }
                return matchingBusServices;
            }
            // Every service whose digits-only form equals the query is collected, so one query can
            // return several variants.
            for (BusService busService : allBusServices) {
                if (busService.getServiceNumber().toLowerCase()
                        .replaceAll("[a-z]+", "")
                        .equals(q)) {
                    matchingBusServices.add(busService);
                }
            }
        } else {
            if (!TextUtils.isEmpty(query)) {
                List<String> keywords = extractSearchKeywords(query);
                boolean matches;
                for (BusService busService : allBusServices) {
                    matches = true;
                    for (String keyword : keywords) {
                        if (!(busService.getServiceNumber().toLowerCase().contains(keyword))) {
                            matches = false;
                            break;
                        }
                    }
                    if (matches) {
                        matchingBusServices.add(busService);
                    }
                }
            } else {
                // The copy is taken from the cached list in its normalized-number order.
                matchingBusServices.addAll(allBusServices);
            }
        }
        return matchingBusServices;
    }

    /**
     * Frequencies come from the service row for the direction, and timings from the visit-th
     * matching bus_route row at this stop, counting from 1. Null columns become "-". If there is
     * no service row, or visit is below 1 or above the number of rows, those fields are left
     * unset.
     */
    public static BusServiceInfo getBusServiceInfo(Context context,
                                                   String busStopID,
                                                   String serviceNumber,
                                                   String direction,
                                                   int visit) {
        BusServiceInfo busServiceInfo = new BusServiceInfo();

        Cursor c;
        SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);
        c = db.rawQuery("select freq_am_peek," +
                        "freq_am_off_peek," +
                        "freq_pm_peek," +
                        "freq_pm_off_peek from bus_service where service_number=? and direction=?",
                new String[] { serviceNumber, direction });
        if (c.moveToNext()) {
            busServiceInfo.setAmPeekFrequency(c.isNull(0) ? "-" : c.getString(0));
            busServiceInfo.setAmOffPeekFrequency(c.isNull(1) ? "-" : c.getString(1));
            busServiceInfo.setPmPeekFrequency(c.isNull(2) ? "-" : c.getString(2));
            busServiceInfo.setPmOffPeekFrequency(c.isNull(3) ? "-" : c.getString(3));
        }
        c.close();

        c = db.rawQuery("select " +
                        "weekday_first_bus_timing," +
                        "weekday_last_bus_timing," +
                        "sat_first_bus_timing," +
                        "sat_last_bus_timing," +
                        "sun_first_bus_timing," +
                        "sun_last_bus_timing " +
                        "from bus_route where service_number=? and bus_stop_id=? and direction=?",
                new String[] { serviceNumber, busStopID, direction });
        // A service can pass the same stop more than once in one direction. The visit counter
        // picks which of those rows supplies the timings.
        int v = 1;
        while (c.moveToNext()) {
            if (v == visit) {
                busServiceInfo.setWeekdayFirstBusTiming(c.isNull(0) ? "-" : c.getString(0));
                busServiceInfo.setWeekdayLastBusTiming(c.isNull(1) ? "-" : c.getString(1));
                busServiceInfo.setSaturdayFirstBusTiming(c.isNull(2) ? "-" : c.getString(2));
                busServiceInfo.setSaturdayLastBusTiming(c.isNull(3) ? "-" : c.getString(3));
                busServiceInfo.setSundayFirstBusTiming(c.isNull(4) ? "-" : c.getString(4));
                busServiceInfo.setSundayLastBusTiming(c.isNull(5) ? "-" : c.getString(5));
                break;
            }
            v++;
        }
        c.close();
        return busServiceInfo;
    }

    /**
     * Without a stop, timings are read at the first stop of the direction, taken from the service
     * row. Unlike the overload above, null columns are passed through as null rather than replaced
     * by "-".
     */
    public static BusServiceInfo getBusServiceInfo(Context context, String serviceNumber, String direction) {
        BusServiceInfo busServiceInfo = new BusServiceInfo();
        Cursor c;
        String firstBusStopID = null;
        SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);
        c = db.rawQuery("select first_bus_stop_id," +
                        "freq_am_peek," +
                        "freq_am_off_peek," +
                        "freq_pm_peek," +
                        "freq_pm_off_peek from bus_service where service_number=? and direction=?",
                new String[] { serviceNumber, direction });
        if (c.moveToNext()) {
            firstBusStopID = c.getString(0);
            busServiceInfo.setAmPeekFrequency(c.getString(1));
            busServiceInfo.setAmOffPeekFrequency(c.getString(2));
            busServiceInfo.setPmPeekFrequency(c.getString(3));
            busServiceInfo.setPmOffPeekFrequency(c.getString(4));
        }
        c.close();

        // With no service row there is no first stop to query, so only an empty BusServiceInfo is
        // returned.
        if (firstBusStopID != null) {
            c = db.rawQuery("select " +
                            "weekday_first_bus_timing," +
                            "weekday_last_bus_timing," +
                            "sat_first_bus_timing," +
                            "sat_last_bus_timing," +
                            "sun_first_bus_timing," +
                            "sun_last_bus_timing " +
                            "from bus_route where service_number=? and bus_stop_id=? and direction=?",
                    new String[] { serviceNumber, firstBusStopID, direction });
            if (c.moveToNext()) {
                busServiceInfo.setWeekdayFirstBusTiming(c.getString(0));
                busServiceInfo.setWeekdayLastBusTiming(c.getString(1));
                busServiceInfo.setSaturdayFirstBusTiming(c.getString(2));
                busServiceInfo.setSaturdayLastBusTiming(c.getString(3));
                busServiceInfo.setSundayFirstBusTiming(c.getString(4));
                busServiceInfo.setSundayLastBusTiming(c.getString(5));
            }
            c.close();
        }
        return busServiceInfo;
    }

    /**
     * The key has the form "number#direction", for example "10#2". When it is not in the
     * directional map, the result is BusService.clone of the merged service with that direction
     * and visit 1. Returns null when the number is unknown.
     */
    public static BusService getDirectionalBusService(Context context, String serviceNumber, String direction) {
        ensureData(context);
        String key = String.format("%s#%s", serviceNumber, direction);
        if (directionalBusServiceMap.containsKey(key)) {
            return directionalBusServiceMap.get(key);
        } else if (busServiceMap.containsKey(serviceNumber)) {
            return BusService.clone(busServiceMap.get(serviceNumber), direction, 1);
        }
        return null;
    }

    /**
     * Checks the plain number against both maps. directionalBusServiceMap is keyed by
     * "number#direction" in getDirectionalBusService, so a plain number matches there only if such
     * a key exists.
     */
    public static boolean existsBusService(Context context, String serviceNumber) {
        ensureData(context);
        return busServiceMap.containsKey(serviceNumber) || directionalBusServiceMap.containsKey(serviceNumber);
    }

    /**
     * Returns the merged, direction-less object when one exists, which is also the cached instance
     * rather than a clone.
     */
    public static BusService getBusService(Context context, String serviceNumber) {
        ensureData(context);
        if (busServiceMap.containsKey(serviceNumber)) {
            return busServiceMap.get(serviceNumber);
        } else if (directionalBusServiceMap.containsKey(serviceNumber)) {
            return directionalBusServiceMap.get(serviceNumber);
        } else {
            return null;
        }
    }

    /**
     * Lists each service passing this stop in route order, resolved to a per-direction object. The
     * first occurrence of each number and direction is kept as is. Every later occurrence, such as
     * a loop passing the stop twice, is cloned with visit 2 so that it can be told apart.
     */
    public static List<BusService> getBusServices(Context context, String busStopID) {
        ensureData(context);
        List<BusService> list = new ArrayList<>();
        Map<String, BusService> map = new HashMap<>();
        SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);
        Cursor c = db.rawQuery(
                "select " +
                        "service_number, " +
                        "direction, " +
                        "distance " +
                        "from bus_route where bus_stop_id=? " +
                        "order by service_number asc, cast(route_sequence as integer) asc",
                new String[] { busStopID });

        String serviceNumber, direction, dist;
        BusService busService;
        while (c.moveToNext()) {
            serviceNumber = c.getString(0);
            direction = c.getString(1);
            dist = c.getString(2);
            // A null, empty or "-" distance is treated as the service not stopping here. Such rows
            // are logged and skipped, so they never reach the list.
            if (dist == null || ("").equals(dist) || ("-").equals(dist)) {
                Logger.error("#: ignoring non-stop bus service: %s", serviceNumber);
                continue;
            }
            busService = getDirectionalBusService(context, serviceNumber, direction);
            if (busService != null) {
                String key = String.format("%s#%s", busService.getServiceNumber(), busService.getDirection());
                if (map.containsKey(key)) {
                    busService = BusService.clone(busService, busService.getDirection(), 2);
                } else {
                    map.put(key, busService);
                }
                list.add(busService);
            } else {
                Logger.error("#: cannot find bus service: %s", serviceNumber);
            }
        }
        c.close();
        return list;
    }

    /**
     * A service and direction is listed when its earliest sequence at the origin comes before its
     * latest sequence at the destination. For example, a service at the origin at sequences 3 and
     * 20 and at the destination at 8 keeps 3 and 8, and since 3 < 8 it is included. The result
     * follows HashMap key order, not service order.
     */
    public static List<BusService> getBusServicesBetweenBusStops(Context context, String busStopFrom, String busStopTo) {
        List<BusService> busServices = new ArrayList<>();
        Map<String, Integer> map1 = new HashMap<>();
        Map<String, Integer> map2 = new HashMap<>();
        SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);
        Cursor c = db.rawQuery("select service_number, direction, route_sequence from bus_route where bus_stop_id=? order by service_number asc, direction asc, route_sequence asc", new String[] { busStopFrom });
        String key;
        while (c.moveToNext()) {
            key = c.getString(0) + "#" + c.getString(1);
            int seq = c.getInt(2);
            if (map1.containsKey(key)) { // in case service passes the same bus stop more than once
                if (map1.get(key) > seq) { // keep the earliest sequence number
                    map1.put(key, seq);
                }
            } else {
                map1.put(key, seq);
            }
        }
        c.close();
        // The destination keeps the largest sequence, so the comparison below accepts a trip
        // whenever any pass at the origin precedes any pass at the destination.
        c = db.rawQuery("select service_number, direction, route_sequence from bus_route where bus_stop_id=? order by service_number asc, direction asc, route_sequence asc", new String[] { busStopTo });
        while (c.moveToNext()) {
            key = c.getString(0) + "#" + c.getString(1);
            int seq = c.getInt(2);
            if (map2.containsKey(key)) { // in case service passes the same bus stop more than once
                if (map2.get(key) < seq) { // keep the latest sequence number
                    map2.put(key, seq);
                }
            } else {
                map2.put(key, seq);
            }
        }
        c.close();
        Iterator<String> it = map1.keySet().iterator();
        while (it.hasNext()) {
            key = it.next();
            if (map2.containsKey(key)) {
                // Both stops must be served by the same number and direction; the split on "#"
                // recovers those two parts for the lookup.
                if (map1.get(key) < map2.get(key)) {
                    String[] tokens = key.split("#");
                    busServices.add(getDirectionalBusService(context, tokens[0], tokens[1]));
                }
            }
        }
        return busServices;
    }

    /**
     * Builds placeholder arrival rows with status "Loading" for every service at the stop. At a
     * terminal, rows are kept only where the route starts at this stop or where this stop is not
     * the route's final stop, and the distance is forced to '0' so that none are skipped. Repeat
     * visits are cloned with visit 2, and display flags and keys are then set for the whole list.
     */
    public static List<BusServiceArrivalInfo> getBusServicesAsArrivalDepartureInfo(Context context, String busStopID) {
        List<BusServiceArrivalInfo> list = new ArrayList<>();
        Map<String, BusService> map = new HashMap<>();
        ensureData(context);
        SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);
        boolean isBusTerminal = isBusTerminal(context, busStopID);
        Cursor c = db.rawQuery(!isBusTerminal ?
                        "select service_number, direction, distance, route_sequence from bus_route where bus_stop_id=? order by service_number asc" :
                        ("select service_number, direction, '0', route_sequence from bus_route route where bus_stop_id=? and (route_sequence='1' or route_sequence not in (select max(cast(route_sequence as integer)) from bus_route where service_number=route.service_number and direction=route.direction))"),
                new String[] { busStopID });

        String serviceNumber, direction, dist, routeSequence;
        BusService busService;
        while (c.moveToNext()) {
            serviceNumber = c.getString(0);
            direction = c.getString(1);
            dist = c.getString(2);
            routeSequence = c.getString(3);
            // Applies only to ordinary stops, because the terminal query returns '0' for the
            // distance.
            if (dist == null || ("-").equals(dist) || ("").equals(dist)) {
                continue;
            }
            busService = getDirectionalBusService(context, serviceNumber, direction);
            if (busService == null) {
                Logger.error("#: cannot find bus service: %s", serviceNumber);
                continue;
            }
            String key = String.format("%s#%s", busService.getServiceNumber(), busService.getDirection());
            // The key uses the resolved object's direction, which is the requested one because
            // getDirectionalBusService clones with it.
            if (map.containsKey(key)) {
                busService = BusService.clone(busService, busService.getDirection(), 2);
            } else {
                map.put(key, busService);
            }
            BusServiceArrivalInfo info = new BusServiceArrivalInfo();
            info.setBusService(busService);
            info.setStatus("Loading");
            info.setDirection(direction);
            info.setStopBy(isBusTerminal || !("").equals(dist) && !("-").equals(dist));
            // In bus terminals, there may be multiple services arriving, and if route sequence is 1,
            // it can be treated as departure.
            info.setDeparture(isBusTerminal && routeSequence.equals("1"));
            list.add(info);
        }
        c.close();
        // The flags need the whole list, because showDestination and showVisit depend on every
        // entry for the same service number.
        computeDestinationAndVisitFlagsAndKeys(list);
        return list;
    }

    /**
     * Uses the same row selection and visit cloning as getBusServicesAsArrivalDepartureInfo, but
     * returns the BusService objects without arrival placeholders or display flags.
     */
    public static List<BusService> getBusServicesAtBusStopOrTerminal(Context context, String busStopID) {
        List<BusService> list = new ArrayList<>();
        Map<String, BusService> map = new HashMap<>();
        ensureData(context);
        SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);
        Cursor c = db.rawQuery(isBusTerminal(context, busStopID) ?
                        ("select service_number, direction, '0' from bus_route route where bus_stop_id=? and (route_sequence='1' or route_sequence not in (select max(cast(route_sequence as integer)) from bus_route where service_number=route.service_number and direction=route.direction))") :
                        "select service_number, direction, distance from bus_route where bus_stop_id=? order by service_number asc",
                new String[] { busStopID });
        String serviceNumber, direction, dist;
        BusService busService;
        while (c.moveToNext()) {
            serviceNumber = c.getString(0);
            direction = c.getString(1);
            dist = c.getString(2);
            if (dist == null || ("-").equals(dist) || ("").equals(dist)) {
                continue;
            }
            busService = getDirectionalBusService(context, serviceNumber, direction);
            if (busService == null) {
                Logger.error("#: cannot find bus service: %s", serviceNumber);
                continue;
            }
            String key = String.format("%s#%s", busService.getServiceNumber(), busService.getDirection());
            if (map.containsKey(key)) {
                busService = BusService.clone(busService, busService.getDirection(), 2);
            } else {
                map.put(key, busService);
            }
            list.add(busService);
        }
        c.close();
        return list;
    }

    /**
     * Lists the distinct services and directions that start at this terminal or pass through it
     * without ending there, sorted by normalized number. When contains reports a resolved service
     * as already present, that entry is removed and replaced by the services numbered with a "G"
     * suffix and a "W" suffix, as returned by getBusService.
     */
    public static List<BusService> getBusTerminalServices(Context context, String busStopID) {
        ensureData(context);
        List<BusService> busServices = new ArrayList<>();
        SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);
        Cursor c = db.rawQuery("select distinct service_number, direction " +
                        "from bus_route route where bus_stop_id=? " +
                        "and (route_sequence='1' or " +
                        "route_sequence not in " +
                        "(select max(cast(route_sequence as integer)) " +
                        "from bus_route " +
                        "where service_number=route.service_number " +
                        "and direction=route.direction))",
                new String[] { busStopID });
        while (c.moveToNext()) {
            String serviceNumber = c.getString(0);
            String direction = c.getString(1);
            BusService busService = getDirectionalBusService(context, serviceNumber, direction);
            if (busService == null) {
                Logger.error("#: cannot find bus service: %s", serviceNumber);
                continue;
            }
            if (busServices.contains(busService)) {
                busServices.remove(busService);
                Logger.debug("#: adding : %sG and %sW: %s %s",
                        serviceNumber, serviceNumber, getBusService(context, serviceNumber + "G"), getBusService(context, serviceNumber + "W"));
                busServices.add(getBusService(context, serviceNumber + "G"));
                busServices.add(getBusService(context, serviceNumber + "W"));
            } else {
                busServices.add(busService);
            }
        }
        c.close();
        ListHelper.sort(busServices, (o1, o2) -> o1.getNormalizedServiceNumber().compareTo(o2.getNormalizedServiceNumber()));
        return busServices;
    }

    /**
     * The first pass records, per service number, the directions seen. A direction seen a second
     * time marks the number for visit display. The second pass builds keys from those flags. For
     * example, entries 10/1 (visit 1), 10/2 (visit 1) and 10/1 (visit 2) give keys "10/1/1",
     * "10/2/1" and "10/1/2". A lone single-direction service is keyed just "10".
     */
    private static void computeDestinationAndVisitFlagsAndKeys(List<BusServiceArrivalInfo> list) {
        Map<String, List<String>> destinationMap = new HashMap<>();
        List<String> visitFlagServices = new ArrayList<>();
        BusService busService;
        List<String> items;
        for (BusServiceArrivalInfo info : list) {
            busService = info.getBusService();
            items = destinationMap.get(busService.getServiceNumber());
            if (items == null) {
                items = new ArrayList<>(2);
                items.add(busService.getDirection());
                destinationMap.put(busService.getServiceNumber(), items);
            } else if (items.contains(busService.getDirection())) {
                // Adding the same number again on a third pass only adds a duplicate entry, and
                // contains below still answers the same way.
                visitFlagServices.add(busService.getServiceNumber());
            } else {
                items.add(busService.getDirection());
            }
        }
        for (BusServiceArrivalInfo info : list) {
            busService = info.getBusService();
            items = destinationMap.get(busService.getServiceNumber());
            // Every entry's number was put into destinationMap in the first pass, so items is
            // never null here.
            info.setShowDestination(items.size() > 1);
            info.setShowVisit(visitFlagServices.contains(busService.getServiceNumber()));
            // The visit key takes precedence. Once any direction repeats, every entry for that
            // number, in either direction, gets a number/direction/visit key.
            if (info.isShowVisit()) {
                info.setKey(String.format("%s/%s/%d", busService.getServiceNumber(), busService.getDirection(), busService.getVisit()));
            } else if (info.isShowDestination()) {
                info.setKey(String.format("%s/%s", busService.getServiceNumber(), busService.getDirection()));
            } else {
                info.setKey(busService.getServiceNumber());
            }
        }
    }

    /**
     * Groups the inner stops of a route, in sequence order, into runs of consecutive stops sharing
     * a region, each run listing its distinct road names. The first row is consumed before the
     * loop and the last row only supplies the total distance, so both end stops are left out of
     * the summary. Only stops with non_stop=0 are included.
     */
    public static BusRouteSummaryInfo getBusRouteSummaryInfo(Context context, String serviceNumber, String direction) {
        BusRouteSummaryInfo info = new BusRouteSummaryInfo();
        List<BusRouteSummary> summaryInfo = new ArrayList<>();
        List<String> busStops = new ArrayList<>();
        SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);
        Cursor c = db.rawQuery("select b.road,c.title,b.bus_stop_id,a.distance " +
                        "from bus_route a inner join bus_stop b " +
                        "on a.bus_stop_id=b.bus_stop_id " +
                        "left outer join region c on b.region_id=c.region_id " +
                        "where a.service_number=? and a.direction=? and b.non_stop=0 order by cast(a.route_sequence as integer) asc",
                new String[] { serviceNumber, direction });
        BusRouteSummary summary = null;
        String currentRegion = null;
        // Consumes the first row, and n starts at 1 to count it. With a single row, the loop never
        // runs and the total stays "0".
        c.moveToNext();
        int rowCount = c.getCount();
        int n = 1;
        Pattern pattern1 = Pattern.compile("^(Lor )(\\d)+"); //  ^(Lor )(\d)+   Lor 5 Jalan Kilang Timor
        Pattern pattern2 = Pattern.compile("( )(\\d)+$"); //    ( )(\d)+$      Jalan Kilang Timur Lor 3
        String totalDistance = "0";
        String dist;
        // With 5 rows, rows 2 to 4 are summarized at n=2, 3 and 4. Row 5 reaches n=5, equal to the
        // row count, so its distance is recorded and the loop stops.
        while (c.moveToNext()) {
            n++;
            dist = c.getString(3);
            if (!"-".equals(dist)) {
                totalDistance = dist;
            }
            // The break comes after the distance is read, so the total is the last row's distance,
            // or the most recent distance that was not "-".
            if (n == rowCount) {
                break;
            }
            String road = c.getString(0);
            String region = c.getString(1);
            String bsid = c.getString(2);
            // A stop with no region is grouped under its road name, expanded from abbreviations,
            // and adds no road detail.
            if (region == null) // e.g. Beo Crescent (below 83221)
            {
                region = BusStop.expandRoadAbbreviation(road);
                road = null;
            } else {
                Matcher m1 = pattern1.matcher(road);
                Matcher m2 = pattern2.matcher(road);
                // Only roads shaped like the two patterns have the region's abbreviated name
                // removed. The first pattern removes the name with its leading space, and the
                // second removes it with its trailing space.
                if (m1.find()) {
                    road = road.replace(" " + BusStop.compressRoadToAbbreviation(region), "");
                } else if (m2.find()) {
                    road = road.replace(BusStop.compressRoadToAbbreviation(region) + " ", "");
                }
            }

            // Groups are formed by consecutive runs only. A region that reappears after another
            // region starts a new group rather than extending the earlier one.
            if (!region.equals(currentRegion)) { // This is a new row
                summary = new BusRouteSummary();
                summary.setTitle(region);
                summary.setBusStop(getBusStop(context, bsid));
                // busStops tracks the first stop id of each group already created, so a group
                // starting at a stop seen before gets a visit count above 1.
                if (busStops.contains(bsid)) {
                    summary.setVisit(summary.getVisit() + 1);
                } else {
                    summary.setVisit(1);
                    busStops.add(bsid);
                }

                if (road != null) {
                    summary.getDetails().add(road);
                }
                summaryInfo.add(summary);
                currentRegion = region;
            } else {
                // Within a group, each road name is listed once in the order it is first met, and
                // then re-sorted below.
                if (road != null && !summary.getDetails().contains(road)) {
                    summary.getDetails().add(road);
                }
            }
        }
        c.close();

        // Roads that share everything but a numeric last word are compared by that number, and all
        // other roads are compared as strings. For example, "Street 2" sorts before "Street 10",
        // whereas a plain string comparison would put "Street 10" first.
        for (BusRouteSummary routeSummary : summaryInfo) {
            ListHelper.sort(routeSummary.getDetails(), (o1, o2) -> {
                int p1 = o1.lastIndexOf(' ');
                int p2 = o2.lastIndexOf(' ');
                if (p1 != -1 && p2 != -1) {
                    String lastWord1 = o1.substring(p1 + 1);
                    String lastWord2 = o2.substring(p2 + 1);
                    if (lastWord1.matches("\\d+") && lastWord2.matches("\\d+")) {
                        if (o1.substring(0, p1).equals(o2.substring(0, p2))) {
                            return Integer.compare(Integer.parseInt(lastWord1), Integer.parseInt(lastWord2));
                        }
                    }
                }
                return o1.compareTo(o2);
            });
        }
        info.setRouteSummary(summaryInfo);
        info.setTotalDistance(totalDistance);
        return info;
    }

    /**
     * Returns every stop of the route in sequence order, including non-stop ones, each with its
     * raw distance text. The stored distance is taken as the cumulative value, and a "" or "-"
     * distance carries the previous value forward. For example, 1.2, "-", 3.4 give cumulative
     * values 1.2, 1.2, 3.4.
     */
    public static List<BusRoute> getBusRoute(Context context, String busService, String busDirection) {
        List<BusRoute> infoList = new ArrayList<>();
        SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);
        Cursor c = db.rawQuery("select bus_stop_id,distance from bus_route " +
                        "where service_number=? and direction=? " +
                        "order by cast(route_sequence as integer) asc",
                new String[] { busService, busDirection });
        BusRoute busRoute;
        float cumulativeDistance = 0.0f;
        while (c.moveToNext()) {
            busRoute = new BusRoute();
            busRoute.setBusStop(getBusStop(context, c.getString(0)));
            busRoute.setDistance(c.getString(1));
            if (!("").equals(busRoute.getDistance()) && !("-").equals(busRoute.getDistance())) {
                cumulativeDistance = Float.parseFloat(busRoute.getDistance());
            }
            busRoute.setCumulativeDistance(cumulativeDistance);
            infoList.add(busRoute);
        }
        c.close();
        return infoList;
    }

    /**
     * Finds the sequence number of the visit-th pass of the route at this stop, then returns the
     * route from that stop onward. Distances are rebased so that the first numeric distance
     * becomes 0.0. If visit is below 1 or above the number of passes, the last pass found is used.
     * With no pass at all, an empty list is returned.
     */
    public static List<BusRoute> getBusRouteFromBusStop(Context context,
                                                        String busStopID,
                                                        String serviceNumber,
                                                        String direction,
                                                        int visit) {
        Logger.debug("#: busStopID: %s, serviceNumber: %s, direction: %s, visit: %d", busStopID, serviceNumber, direction, visit);
        List<BusRoute> infoList = new ArrayList<>();
        SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);
        String routeSequence = null;
        Cursor c = db.rawQuery("select route_sequence from bus_route " +
                        "where service_number=? and direction=? and " +
                        "bus_stop_id=? order by cast(route_sequence as integer) asc",
                new String[] { serviceNumber, direction, busStopID });
        int v = 1;
        while (c.moveToNext()) {
            routeSequence = c.getString(0);
            if (v == visit) {
                break;
            }
            v++;
        }
        if (routeSequence == null) {
            Logger.error("#: fail to retrieve route sequence: bus stop: %s, service number: %s, direction: %s",
                    busStopID, serviceNumber, direction);
            c.close();
            return infoList;
        }
        BusRoute busRoute;
        float cumulativeDistance = 0.0f;
        float firstDistance = -1;
        float currentDistance;
        c.close();
        c = db.rawQuery("select bus_stop_id,distance from bus_route " +
                        "where service_number=? and direction=? and " +
                        "cast(route_sequence as integer)>=cast(? as integer) " +
                        "order by cast(route_sequence as integer) asc",
                new String[] { serviceNumber, direction, routeSequence });
        while (c.moveToNext()) {
            busRoute = new BusRoute();
            busRoute.setBusStop(getBusStop(context, c.getString(0)));
            String distS = c.getString(1);
            if (distS != null && !distS.equals("") && !distS.equals("-")) {
                currentDistance = Float.parseFloat(distS);
                // The first numeric distance, not necessarily the first row, becomes the zero
                // point. For example, distances 4.2, 5.0, "-", 6.3 give "0.0", "0.8", "-", "2.1",
                // with cumulative values 0, 0.8, 0.8, 2.1.
                if (firstDistance == -1) {
                    firstDistance = currentDistance;
                }
                cumulativeDistance = currentDistance - firstDistance;
                busRoute.setDistance(String.format("%.1f", cumulativeDistance));
            } else {
                busRoute.setDistance(distS);
            }
            busRoute.setCumulativeDistance(cumulativeDistance);
            infoList.add(busRoute);
        }
        c.close();
        return infoList;
    }

    /**
     * Mirrors getBusRouteFromBusStop, but keeps the stops strictly before the chosen pass, so the
     * given stop itself is excluded. Distances are rebased to the first numeric distance from the
     * route start. If visit is out of range, the last pass is used; with no pass, an empty list is
     * returned.
     */
    public static List<BusRoute> getBusRouteToBusStop(Context context,
                                                      String busStopID,
                                                      String serviceNumber,
                                                      String direction,
                                                      int visit) {
        Logger.debug("#: busStopID: %s, serviceNumber: %s, direction: %s, visit: %d", busStopID, serviceNumber, direction, visit);
        List<BusRoute> infoList = new ArrayList<>();
        SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);
        String routeSequence = null;
        Cursor c = db.rawQuery("select route_sequence from bus_route " +
                        "where service_number=? and direction=? and " +
                        "bus_stop_id=? order by cast(route_sequence as integer) asc",
                new String[] { serviceNumber, direction, busStopID });
        int v = 1;
        while (c.moveToNext()) {
            routeSequence = c.getString(0);
            if (v == visit) {
                break;
            }
            v++;
        }
        if (routeSequence == null) {
            Logger.error("#: fail to retrieve route sequence: bus stop: %s, service number: %s, direction: %s",
                    busStopID, serviceNumber, direction);
            c.close();
            return infoList;
        }
        BusRoute busRoute;
        float cumulativeDistance = 0.0f;
        float firstDistance = -1;
        float currentDistance;
        c.close();
        // The condition uses < rather than >=, so the target stop's row is not returned and the
        // last entry is the stop before it.
        c = db.rawQuery("select bus_stop_id,distance from bus_route " +
                        "where service_number=? and direction=? and " +
                        "cast(route_sequence as integer)<cast(? as integer) " +
                        "order by cast(route_sequence as integer) asc",
                new String[] { serviceNumber, direction, routeSequence });
        while (c.moveToNext()) {
            busRoute = new BusRoute();
            busRoute.setBusStop(getBusStop(context, c.getString(0)));
            String distS = c.getString(1);
            if (distS != null && !distS.equals("") && !distS.equals("-")) {
                currentDistance = Float.parseFloat(distS);
                if (firstDistance == -1) {
                    firstDistance = currentDistance;
                }
                cumulativeDistance = currentDistance - firstDistance;
                busRoute.setDistance(String.format("%.1f", cumulativeDistance));
            } else {
                busRoute.setDistance(distS);
            }
            busRoute.setCumulativeDistance(cumulativeDistance);
            infoList.add(busRoute);
        }
        c.close();
        return infoList;
    }

    /**
     * Only LOOP services get a value; any other type returns null. With matching id and name
     * arrays, the method walks the route in order and advances past each loop station it meets. It
     * stops at the current stop on its visit-th pass and returns the next loop location not yet
     * passed. After the last loop station, the route's final stop is used.
     */
    public static String getBusServiceLoopLocation(Context context,
                                                   BusService busService,
                                                   String busDirection,
                                                   String currentBusStopID,
                                                   int visit) {
        // if the service specifies a loop location
        if (busService.getDirectionType() == BusService.LOOP) {
            // Bus stops on the current route
            List<BusRoute> currentBusRoute = getBusRoute(context, busService.getServiceNumber(), busDirection);
            String[] loopStations = busService.getLoopBusStopIdsAsArray();
            String[] loopLocations = busService.getLoopLocationsAsArray();

            int len = loopStations.length;
            if (len > 0 && loopStations.length == loopLocations.length) {
                int current = 0;
                String station = loopStations[current];
                String location = loopLocations[current];
                for (int s = 0; s < currentBusRoute.size(); ++s) {
                    String stationID = currentBusRoute.get(s).getBusStop().getBusStopId();
                    // The current-stop check comes before the loop-station check. A current stop
                    // that is itself the next loop station therefore ends the walk before that
                    // station counts as passed, so its own name is returned.
                    if (stationID.equals(currentBusStopID)) {
                        if (visit <= 1) {
                            break;
                        }
                        --visit;
                    }
                    // For example, with route P, Q, R, S, loop station Q and current stop R at
                    // visit 1: at Q, current becomes 1, past the only station, so the target
                    // becomes S and its title. At R the walk breaks and returns S's title.
                    if (stationID.equals(station)) {
                        ++current;
                        if (current < loopStations.length) {
                            station = loopStations[current];
                            location = loopLocations[current];
                        } else {
                            station = currentBusRoute.get(currentBusRoute.size() - 1).getBusStop().getBusStopId();
                            location = currentBusRoute.get(currentBusRoute.size() - 1).getBusStop().getTitle();
                        }
                    }
                }
                return location;
            } else {
                // With missing or mismatched arrays, this falls back to halves of the route. For
                // example, with 10 stops, a current stop found at index 3 on its visit-th pass
                // returns the loop location. A stop at index 7, or one never found, returns the
                // title of the service's first stop in direction 1, or in direction 2 when
                // direction 1 has none.
                for (int s = 0; s < currentBusRoute.size() / 2; s++) {
                    if (currentBusRoute.get(s).getBusStop().getBusStopId().equals(currentBusStopID)) {
                        if (visit <= 1) {
                            return busService.getLoopLocation();
                        }
                        --visit;
                    }
                }
                return getBusStopTitleById(context,
                        busService.getDirection1FirstBusStopID() != null ? busService.getDirection1FirstBusStopID()
                                : busService.getDirection2FirstBusStopID());
            }
        }
        return null;
    }

    /**
     * Called exactly once per request, with either the parsed arrivals or an error code in the
     * BusStopArrivalInfo.
     */
    public static interface BusArrivalInfoListener {
        void onReady(BusStopArrivalInfo info);
    }

    /**
     * Requests live arrivals for one stop and parses each service entry. When serviceNumber is
     * non-null, only that service is kept. Each entry is resolved to a cached service and given a
     * direction, and buses from a different visit are split into separate entries. The listener
     * then receives the result or an error.
     */
    public static void asyncGetBusArrivalInfo(Context context,
                                              String busStopID,
                                              String serviceNumber,
                                              BusArrivalInfoListener listener) {
        // The URL template comes from a string resource, and each {BusStopCode} placeholder is
        // replaced by the stop id.
        String sourceURL = context.getString(R.string.datamall_bus_arrival_query_all);
        sourceURL = sourceURL.replaceAll("\\{BusStopCode\\}", busStopID);
        Map<String, String> params = new HashMap<>();
        // The key value is read from a string resource and given to NetworkHelper under the name
        // AccountKey along with the URL.
        params.put("AccountKey", context.getString(R.string.datamall_account_key));

        NetworkHelper.asyncHttpGetJson(context,
                sourceURL,
                params,
                new NetworkHelper.OnJsonReadyListener() {
                    // Any exception before the return below, including a missing "Services" array,
                    // falls through to the ERROR_DATA result. The listener is therefore still
                    // called exactly once.
                    @Override
                    public void onJsonReady(JSONObject json, Date timestamp) {
                        try {
                            BusStopArrivalInfo busStopArrivalInfo;
                            Logger.debug("#: data received, processing ..");
                            busStopArrivalInfo = new BusStopArrivalInfo();
                            busStopArrivalInfo.setBusStopId(busStopID);
                            busStopArrivalInfo.setReferenceTime(timestamp);
                            busStopArrivalInfo.setError(BusStopArrivalInfo.ERROR_NONE);
                            List<BusServiceArrivalInfo> parsedArrivalInfos = new ArrayList<>();
                            Map<String, BusServiceArrivalInfo> firstInfoByServiceNo = new HashMap<>();
                            JSONArray services = json.getJSONArray("Services");
                            String serviceNo;
                            BusServiceArrivalInfo busServiceArrivalInfo;
                            BusService busService;
                            JSONObject serviceJSON;
                            JSONObject busJSON;
                            for (int i = 0; i < services.length(); i++) {
                                // Per-entry try: one malformed service entry is logged and skipped
                                // without dropping the rest.
                                try {
                                    busServiceArrivalInfo = new BusServiceArrivalInfo();
                                    serviceJSON = (JSONObject) services.get(i);
                                    serviceNo = serviceJSON.getString("ServiceNo");
                                    if (serviceNumber != null && !serviceNumber.equals(serviceNo)) {
                                        continue;
                                    }
                                    // Returns the merged cached service. A number not in the cache
                                    // gets a placeholder fixed to direction 1 and visit 1, whose
                                    // first and last stop ids are unset, so its direction cannot
                                    // be resolved below.
                                    busService = DataMall.getBusService(context, serviceNo);
                                    if (busService == null) {
                                        Logger.warn("#: unknown bus service: %s", serviceNo);
                                        busService = new BusService();
                                        busService.setServiceNumber(serviceNo);
                                        busService.setDirection("1");
                                        busService.setVisit(1);
                                    }
                                    busServiceArrivalInfo.setBusService(busService);
                                    // Origin and destination are taken from the first bus only.
                                    // Without it, they are null and the direction falls back to
                                    // pairing entries by number.
                                    if (!serviceJSON.isNull("NextBus")) {
                                        busJSON = serviceJSON.getJSONObject("NextBus");
                                        busServiceArrivalInfo.setOriginatingBusStopID(!busJSON.isNull("OriginCode") ? busJSON.getString("OriginCode") : null);
                                        busServiceArrivalInfo.setTerminatingBusStopID(!busJSON.isNull("DestinationCode") ? busJSON.getString("DestinationCode") : null);
                                        busServiceArrivalInfo.getNextBus().copyFrom(busJSON, timestamp);
                                    } else {
                                        busServiceArrivalInfo.setOriginatingBusStopID(null);
                                        busServiceArrivalInfo.setTerminatingBusStopID(null);
                                        busServiceArrivalInfo.getNextBus().clear();
                                    }
                                    // A missing second or third bus is cleared rather than left
                                    // holding data, so the visit comparisons below see cleared
                                    // slots.
                                    if (!serviceJSON.isNull("NextBus2")) {
                                        busServiceArrivalInfo.getSubsequentBus().copyFrom(serviceJSON.getJSONObject("NextBus2"), timestamp);
                                    } else {
                                        busServiceArrivalInfo.getSubsequentBus().clear();
                                    }
                                    if (!serviceJSON.isNull("NextBus3")) {
                                        busServiceArrivalInfo.getThirdBus().copyFrom(serviceJSON.getJSONObject("NextBus3"), timestamp);
                                    } else {
                                        busServiceArrivalInfo.getThirdBus().clear();
                                    }
                                    // Determine if the bus service is operating on Direction 1 or 2
                                    if (busServiceArrivalInfo.getOriginatingBusStopID() != null &&
                                            busServiceArrivalInfo.getTerminatingBusStopID() != null) {
                                        // Checks run in order: a matching origin and destination
                                        // are treated as a loop and given 1, then direction 1's
                                        // first or last stop, then direction 2's. For a merged
                                        // two-direction service both pairs are set. With no match,
                                        // the direction keeps its default and a warning is logged.
                                        if (busServiceArrivalInfo.getOriginatingBusStopID().equals(busServiceArrivalInfo.getTerminatingBusStopID())) { // The service is operating as a loop
                                            busServiceArrivalInfo.setDirection("1"); // By default, set direction to 1
                                        } else if (busServiceArrivalInfo.getOriginatingBusStopID().equals(busService.getDirection1FirstBusStopID()) ||
                                                busServiceArrivalInfo.getTerminatingBusStopID().equals(busService.getDirection1LastBusStopID())) {
                                            busServiceArrivalInfo.setDirection("1");
                                        } else if (busServiceArrivalInfo.getOriginatingBusStopID().equals(busService.getDirection2FirstBusStopID()) ||
                                                busServiceArrivalInfo.getTerminatingBusStopID().equals(busService.getDirection2LastBusStopID())) {
                                            busServiceArrivalInfo.setDirection("2");
                                        } else {
                                            Logger.warn("#: unable to resolve bus service direction based on originating and terminating bus stop ids: %s (%s->%s)",
                                                    busService.getServiceNumber(), busServiceArrivalInfo.getOriginatingBusStopID(),
                                                    busServiceArrivalInfo.getTerminatingBusStopID());
                                        }
                                    } else {
                                        Logger.warn("#: source/destination stops is null for service %s", busService.getServiceNumber(),
                                                busServiceArrivalInfo.getOriginatingBusStopID(), busServiceArrivalInfo.getTerminatingBusStopID());
                                        // Without stop ids, entries are paired by service number:
                                        // the first entry gets null until a second appears. The
                                        // second entry then gets "2" and the first is set to "1",
                                        // and any further entry also gets "2".
                                        if (firstInfoByServiceNo.containsKey(serviceNo)) {
                                            busServiceArrivalInfo.setDirection("2");
                                            firstInfoByServiceNo.get(serviceNo).setDirection("1");
                                        } else {
                                            busServiceArrivalInfo.setDirection(null);
                                            firstInfoByServiceNo.put(serviceNo, busServiceArrivalInfo);
                                        }
                                    }
                                    // Set default status
                                    if (busServiceArrivalInfo.getNextBus() != null &&
                                            busServiceArrivalInfo.getNextBus().getArrivalTime() != null) {
                                        // The status is set only when the next bus has an arrival
                                        // time; otherwise it keeps its default.
                                        busServiceArrivalInfo.setStatus("In Operation");
                                    }

                                    // Entries are kept in response order, and the splitting pass
                                    // below inserts each split entry right after its source.
                                    parsedArrivalInfos.add(busServiceArrivalInfo);
                                } catch (Exception ex2) {
                                    Logger.error(ex2);
                                }
                            }

                            // Each entry's next, subsequent and third buses may belong to
                            // different visits of a looping route. Buses of another visit move
                            // into a second entry that follows the original in the list.
                            List<BusServiceArrivalInfo> sortedBusServices = new ArrayList<>();
                            BusServiceArrivalInfo secondVisitInfo;
                            for (BusServiceArrivalInfo info : parsedArrivalInfos) {
                                // Determine visit for nextBus
                                info.setVisit(info.getNextBus().getVisit());
                                // Cleared each round so that an entry needing no split does not
                                // add the previous entry's split.
                                secondVisitInfo = null;
                                // For visits (1,2,2), the original keeps bus 1 and the new visit-2
                                // entry gets bus 2, then bus 3 as its subsequent bus.
                                if (info.getSubsequentBus().getVisit() != info.getVisit()) {
                                    secondVisitInfo = new BusServiceArrivalInfo();
                                    secondVisitInfo.setBusService(info.getBusService());
                                    secondVisitInfo.setStatus(info.getStatus());
                                    secondVisitInfo.setVisit(info.getSubsequentBus().getVisit());
                                    secondVisitInfo.setOriginatingBusStopID(info.getOriginatingBusStopID());
                                    secondVisitInfo.setTerminatingBusStopID(info.getTerminatingBusStopID());
                                    secondVisitInfo.setDirection(info.getDirection());
                                    secondVisitInfo.getNextBus().copyFrom(info.getSubsequentBus());
                                    // For visits (1,2,1), the original keeps bus 1 and takes bus 3
                                    // as its subsequent bus, while the visit-2 entry gets only bus
                                    // 2.
                                    if (info.getThirdBus().getVisit() == secondVisitInfo.getVisit()) {
                                        secondVisitInfo.getSubsequentBus().copyFrom(info.getThirdBus());
                                        info.getSubsequentBus().clear();
                                        info.getThirdBus().clear();
                                    } else {
                                        // This path runs when the third bus does not share the
                                        // second bus's visit. It moves the third bus onto the
                                        // original entry without comparing its visit to the first
                                        // bus.
                                        info.getSubsequentBus().copyFrom(info.getThirdBus());
                                        info.getThirdBus().clear();
                                    }
                                } else if (info.getThirdBus().getVisit() != info.getVisit()) {
                                    // For visits (1,1,2), the original keeps buses 1 and 2, and
                                    // the new entry gets bus 3 as its next bus.
                                    secondVisitInfo = new BusServiceArrivalInfo();
                                    secondVisitInfo.setBusService(info.getBusService());
                                    secondVisitInfo.setStatus(info.getStatus());
                                    secondVisitInfo.setVisit(info.getThirdBus().getVisit());
                                    secondVisitInfo.setOriginatingBusStopID(info.getOriginatingBusStopID());
                                    secondVisitInfo.setTerminatingBusStopID(info.getTerminatingBusStopID());
                                    secondVisitInfo.setDirection(info.getDirection());
                                    secondVisitInfo.getNextBus().copyFrom(info.getThirdBus());
                                    info.getThirdBus().clear();
                                }
                                // Status, stop ids and direction are copied onto the split entry,
                                // so both entries display alike apart from their visit.
                                sortedBusServices.add(info);
                                if (secondVisitInfo != null) {
                                    sortedBusServices.add(secondVisitInfo);
                                }
                            }

                            // The result holds only the entries that parsed, so an empty list is a
                            // valid success with ERROR_NONE.
                            busStopArrivalInfo.setArrivalInfo(sortedBusServices);
                            // The listener's own exceptions are caught here, so they cannot fall
                            // into the outer catch and trigger a second, error-flagged call.
                            try {
                                listener.onReady(busStopArrivalInfo);
                            } catch (Exception ex2) {
                                Logger.error(ex2);
                            }
                            return;
                        } catch (Exception ex) {
                            Logger.error(ex);
                        }

                        // Reached only when parsing threw before the return. The reference time is
                        // not set on this result.
                        BusStopArrivalInfo busStopArrivalInfo = new BusStopArrivalInfo();
                        busStopArrivalInfo.setBusStopId(busStopID);
                        busStopArrivalInfo.setError(BusStopArrivalInfo.ERROR_DATA);
                        busStopArrivalInfo.setArrivalInfo(null);
                        try {
                            listener.onReady(busStopArrivalInfo);
                        } catch (Exception ex2) {
                            Logger.error(ex2);
                        }
                    }

                    @Override
                    public void onError(int errorCode) {
                        // Called for transport or HTTP failures instead of onJsonReady.
                        BusStopArrivalInfo busStopArrivalInfo = new BusStopArrivalInfo();
                        busStopArrivalInfo.setBusStopId(busStopID);
                        // Only CONNECTION_ERROR maps to ERROR_NETWORK; every other code is
                        // reported as ERROR_DATA.
                        busStopArrivalInfo.setError(errorCode == NetworkHelper.CONNECTION_ERROR ? BusStopArrivalInfo.ERROR_NETWORK : BusStopArrivalInfo.ERROR_DATA);
                        busStopArrivalInfo.setArrivalInfo(null);
                        try {
                            listener.onReady(busStopArrivalInfo);
                        } catch (Exception ex) {
                            Logger.error(ex);
                        }
                    }
                });
    }

    /**
     * Lists the distinct regions of stops that any service can reach after this stop on the same
     * number and direction. Rows whose distance is '-' are excluded. Sequence numbers are compared
     * as integers, so, for example, sequence 10 counts as after 9.
     */
    public static List<String> getRoadIndexRegions(Context context, String busStopID) {
        ArrayList<String> regions = new ArrayList<>();
        SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);
        // Self-join: this_stop is the given stop's route row and route is any later row of that
        // service and direction. A service passing the stop twice contributes stops after its
        // first pass, and distinct removes the repeats.
        Cursor c = db.rawQuery(
                "select distinct reg.title " +
                        "from bus_route route, bus_stop stop, " +
                        "bus_route this_stop, region reg " +
                        "where this_stop.service_number=route.service_number " +
                        "and " +
                        "this_stop.direction=route.direction " +
                        "and " +
                        "cast(this_stop.route_sequence as integer) < cast(route.route_sequence as integer) " +
                        "and " +
                        "route.bus_stop_id=stop.bus_stop_id " +
                        "and " +
                        "reg.region_id=stop.region_id " +
                        "and " +
                        "this_stop.bus_stop_id=? " +
                        "and " +
                        "route.distance<>'-'",
                new String[] { busStopID });
        while (c.moveToNext()) {
            regions.add(c.getString(0));
        }
        c.close();
        ListHelper.sort(regions, (o1, o2) -> o1.compareTo(o2));
        return regions;
    }

    /**
     * Uses the same reachability join as getRoadIndexRegions, narrowed to one region title, and
     * returns distinct road names sorted as strings.
     */
    public static List<String> getRoadIndexRoads(Context context, String busStopID, String region) {
        ArrayList<String> roads = new ArrayList<>();
        SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);
        Cursor c = db.rawQuery(
                "select distinct stop.road " +
                        "from bus_route route, bus_stop stop, " +
                        "bus_route this_stop, region reg " +
                        "where this_stop.service_number=route.service_number " +
                        "and " +
                        "this_stop.direction=route.direction " +
                        "and " +
                        "cast(this_stop.route_sequence as integer) < cast(route.route_sequence as integer) " +
                        "and " +
                        "route.bus_stop_id=stop.bus_stop_id " +
                        "and " +
                        "reg.region_id=stop.region_id " +
                        "and " +
                        "this_stop.bus_stop_id=? " +
                        "and " +
                        "reg.title=? " +
                        "and " +
                        "route.distance<>'-'",
                new String[] { busStopID, region });
        while (c.moveToNext()) {
            roads.add(c.getString(0));
        }
        c.close();
        ListHelper.sort(roads, (o1, o2) -> o1.compareTo(o2));
        return roads;
    }

    /**
     * Narrows the reachability join to one region and road and returns the stops found, resolved
     * through the cache and sorted by title.
     */
    public static List<BusStop> getRoadIndexBusStops(Context context, String busStopID, String region, String road) {
        ArrayList<BusStop> busStops = new ArrayList<>();
        SQLiteDatabase db = DBHelper.getBusInfoDatabase(context);
        Cursor c = db.rawQuery(
                "select distinct stop.bus_stop_id " +
                        "from bus_route route, bus_stop stop, " +
                        "bus_route this_stop, region reg " +
                        "where this_stop.service_number=route.service_number " +
                        "and " +
                        "this_stop.direction=route.direction " +
                        "and " +
                        "cast(this_stop.route_sequence as integer) < cast(route.route_sequence as integer) " +
                        "and " +
                        "route.bus_stop_id=stop.bus_stop_id " +
                        "and " +
                        "reg.region_id=stop.region_id " +
                        "and " +
                        "this_stop.bus_stop_id=? " +
                        "and " +
                        "reg.title=? " +
                        "and " +
                        "stop.road=? " +
                        "and " +
                        "route.distance<>'-'",
                new String[] { busStopID, region, road });
        BusStop busStop;
        while (c.moveToNext()) {
            // getBusStop calls ensureData, so this may load the caches on first use. An id unknown
            // to the cache comes back as a placeholder titled with its id.
            busStop = getBusStop(context, c.getString(0));
            if (busStop != null) {
                busStops.add(busStop);
            }
        }
        c.close();
        ListHelper.sort(busStops, (o1, o2) -> o1.getTitle().compareTo(o2.getTitle()));
        return busStops;
    }

}
