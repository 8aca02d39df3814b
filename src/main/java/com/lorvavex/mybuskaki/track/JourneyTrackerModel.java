/*
 * Base for journey tracking: it turns a JourneyTrackerInfo into the list of route stops to follow
 * and keeps a tracking position along that list. setJourneyTrackerInfo must run first; it builds
 * route with getBusRoute, sets lastKnownPosition to the source stop's index in it, and looks up
 * the destination stop. Subclasses feed locations through update and use
 * getNearestBusStopPositionInRoute and computeRouteVisits, which only look at the route from
 * lastKnownPosition on. The two listeners passed to the constructor are kept for subclasses; this
 * class never calls them.
 */
package com.lorvavex.mybuskaki.track;

import android.content.Context;
import android.location.Location;

import com.lorvavex.mybuskaki.domain.BusRoute;
import com.lorvavex.mybuskaki.domain.BusService;
import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.util.LocationHelper;
import com.lorvavex.mybuskaki.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides functions that are common to various Journey Tracking models.
 */
public abstract class JourneyTrackerModel {
    /**
     * Plain int codes that this class defines but does not use itself.
     */
    public static final int RELATIVITY_NONE = 0;
    public static final int RELATIVITY_AT_BUS_STOP = 1;
    public static final int RELATIVITY_TO_NEXT_BUS_STOP = 2;
    public static final int RELATIVITY_FROM_PREVIOUS_BUS_STOP = 3;
    public static final int RELATIVITY_NOT_IN_ROUTE = 4;
    /** The destination bus-stop has been reached. */
    public static final int TRACK_STATE_ARRIVED = 2;
    /** Still on route to the destination bus-stop. */
    public static final int TRACK_STATE_TRACKING = 1;
    public static final int TRACK_STATE_PENDING_DESTINATION = -1;
    public static final int TRACK_STATE_TOO_FAR_FROM_ROUTE = -2;
    public static final int TRACK_STATE_PENDING_DESTINATION_AND_TOO_FAR_FROM_ROUTE = -3;
    public static final int TRACK_STATE_NO_LOCATION_SERVICES_AVAILABLE = -4;
    
    public interface OnUpdateRouteListener {
        void onUpdateRoute(BusStop nearestBusStop, int matchLevel, int distance);
    }

    public interface OnArrivingDestinationListener {
        void onArrivingDestination();
    }
    
    protected final OnUpdateRouteListener onUpdateRouteListener;
    
    protected final OnArrivingDestinationListener onArrivingDestinationListener;

    /**
     * Null until setJourneyTrackerInfo receives a usable info, and set back to null when it
     * receives none; the position methods below need it to be set.
     */
    protected List<BusRoute> route;

    /**
     * An index into route, not a visit number; searches start here, so positions before it are
     * treated as passed.
     */
    protected int lastKnownPosition;
    
    /**
     * Only written by update.
     */
    protected Location latestLocation;
    
    protected BusStop destinationBusStop;

    /**
     * Listeners are kept as given, and the tracking state starts empty, as after a null info in
     * setJourneyTrackerInfo.
     */
    public JourneyTrackerModel(OnUpdateRouteListener onUpdateRouteListener,
        OnArrivingDestinationListener onArrivingDestinationListener) {

        this.onUpdateRouteListener = onUpdateRouteListener;
        this.onArrivingDestinationListener = onArrivingDestinationListener;
        
        route = null;
        lastKnownPosition = 0;
        destinationBusStop = null;
    }
    
    public void setDestinationBusStop(BusStop stop) {
        destinationBusStop = stop;
    }

    /**
     * Returns the stops of the service route between the from and to stops, both included, with
     * the source stop, when set, replacing the from stop. For a loop service whose to stop is its
     * single loop stop, the to end is moved as computed below. Stops marked non-stop or with
     * latitude or longitude 0 are dropped, so indices in the result differ from those in the full
     * route.
     */
    public static List<BusRoute> getBusRoute(Context context, JourneyTrackerInfo info) {
        List<BusRoute> resultRoute = new ArrayList<>();

        if (info == null) {
            // no info, return empty route
            return resultRoute;
        }

        List<BusRoute> routes = DataMall.getBusRoute(context, info.getServiceNumber(),
            info.getDirection());

        String fromBusStopId = info.getFromBusStopId();
        String toBusStopId = info.getToBusStopId();
        int fromStopVisit = info.getFromBusStopVisit();
        int toStopVisit = info.getToBusStopVisit();

        if (fromBusStopId == null) {
            // expand from start of route (if not provided)
            fromBusStopId = routes.get(0).getBusStop().getBusStopId();
            fromStopVisit = 1;
        }
        // A missing to end becomes the last route stop; when that equals the from stop, the route
        // returns to where it started and the end is its second visit.
        if (toBusStopId == null) {
            toBusStopId = routes.get(routes.size() - 1).getBusStop().getBusStopId();

            if (fromBusStopId.equals(toBusStopId)) {
                toStopVisit = 2;
            } else {
                toStopVisit = 1;
            }

        }

        // override fromBusStopId by sourceBusStopId
        if (info.getSourceBusStopId() != null) {
            fromBusStopId = info.getSourceBusStopId();
            fromStopVisit = info.getSourceBusStopVisit();
        }

        // Looked up by service number alone, without the direction.
        BusService service = DataMall.getBusService(context, info.getServiceNumber());

        if (service.getDirectionType() == BusService.LOOP
            && service.getLoopBusStopIdsAsArray().length == 1
            && toBusStopId.equals(service.getLoopBusStopIdsAsArray()[0])) {
        
            // this means it is loop service
            // the point is compute if the source point is before or after
            // the loop point
            boolean beforeLoop;

            // The scan runs from the route start. Once the requested visit of the source is
            // reached, any stop from there on that has an opposite stop, the source itself
            // included, marks the trip as after the loop. The scan ends at the requested visit of
            // the to stop, even if the source has not been reached by then.
            if (info.getSourceBusStopId() != null) {
                // before loop will be true if its route from source 
                // to loop point does not intersect with an opposite bus-stop
                beforeLoop = true;

                int i = 0;
                int sourceVisit = 1;
                int toVisit = 1;
                boolean found = false;
                
                while(i < routes.size()) {
                    BusStop currentStop = routes.get(i).getBusStop();
                    
                    if (currentStop.getBusStopId().equals(info.getSourceBusStopId())) {
                        if (sourceVisit == info.getSourceBusStopVisit()) {
                            found = true;
                        } else {
                            sourceVisit++;
                        }
                    }
                    
                    if (found && DataMall.findOppositeBusStopOrNull(context, currentStop.getBusStopId()) != null) {
                        beforeLoop = false;
                    }
                    
                    if (currentStop.getBusStopId().equals(toBusStopId)) {
                        if (toVisit == toStopVisit) {
                            break;
                        } else {
                            toVisit++;
                        }
                    }
                    
                    i++;
                }

            } else {
                // Without a source, the trip is always treated as after the loop.
                beforeLoop = false;
            }
            
            // The to end is pushed on to the service end, using visit 2 when the service starts
            // and ends at the same stop.
            if (beforeLoop) {
                // use end of service
                toBusStopId = service.getEndBusStopId();
                toStopVisit = service.getStartBusStopId().equals(service.getEndBusStopId()) 
                    ? 2
                    : 1;
            } else {
                // after the loop point, move the destination forward up to the
                // last bus-stop before one that has an opposite bus-stop
                boolean stopNow = false;
                // visit counts occurrences of the current to stop until the requested one is met.
                // From the next index on, each stop becomes the new to end until one with an
                // opposite stop is hit. Example: loop stop L at index 5, stops at 6 and 7 without
                // opposites and a stop at 8 with one gives the stop at 7 as the to end.
                int visit = 1;
                
                int i = 0;
                while (i < routes.size()) {
                    String busStopId = routes.get(i).getBusStop().getBusStopId(); 
                    
                    if (stopNow) {
                        // a bus-stop with an opposite bus-stop ends the search
                        if (DataMall.findOppositeBusStopOrNull(context, busStopId) != null) {
                            break;
                        }
                        
                        toBusStopId = busStopId;
                        toStopVisit = 1;
                        
                        // count earlier visits of this bus-stop in the route
                        for (int j = 0; j < i; j++) {
                            String pastBusStopId = routes.get(j).getBusStop().getBusStopId();
                            
                            if (pastBusStopId.equals(busStopId)) {
                                toStopVisit++;
                            }
                        }
                    }

                    if (busStopId.equals(toBusStopId)) {
                        if (visit == toStopVisit) {
                            stopNow = true;
                        } else {
                            visit++;
                        }
                    }
                    
                    i++;
                }
            }
        }

        // Walks the full route once: the fromStopVisit-th match of the from stop opens the range,
        // and the toStopVisit-th match of the to stop closes it after that stop is added. The to
        // check runs even before the range opens, so a to visit that comes before the from visit
        // ends the walk with an empty result. Example: from visit 2 counts down to 1 on the first
        // match and opens the range on the second.
        boolean inRange = false;

        for (BusRoute busRoute : routes) {
            
            BusStop busStop = busRoute.getBusStop();

            if (busStop.getBusStopId().equals(fromBusStopId)) {
                if (fromStopVisit > 1) {
                    fromStopVisit--;
                } else {
                    inRange = true;
                }
            }

            // don't add non-stop bus-stops or those without a location
            if (inRange && !busStop.isNonStop() 
                    && busStop.getLatitude() != 0 && busStop.getLongitude() != 0) {
                
                resultRoute.add(busRoute);
            }

            if (busStop.getBusStopId().equals(toBusStopId)) {
                if (toStopVisit > 1) {
                    toStopVisit--;
                } else {
                    break;
                }
            }
        }
        
        return resultRoute;
    }
    
    /**
     * A null info or a null service number clears all tracking state. Otherwise the route must be
     * built before computeLastKnownPosition runs, because that method indexes into it. The
     * destination is null both when no destination ID is given and when DataMall does not know the
     * stop.
     */
    public void setJourneyTrackerInfo(Context context, JourneyTrackerInfo info) {
        if (info == null || info.getServiceNumber() == null) {
            route = null;
            lastKnownPosition = 0;
            destinationBusStop = null;
        } else {
            route = getBusRoute(context, info);

            lastKnownPosition = computeLastKnownPosition(info.getSourceBusStopId(),
                info.getSourceBusStopVisit());

            destinationBusStop = info.getDestinationBusStopId() == null 
                ? null 
                : DataMall.getBusStopOrNull(context, info.getDestinationBusStopId());

            Logger.debug("#: tracker info: %s", info);
        }
    }

    /**
     * Finds the index of the requested visit of the source stop in the filtered route. A null
     * source, a stop not in the route or a visit beyond the number of occurrences gives 0, the
     * route start.
     */
    private int computeLastKnownPosition(String sourceBusStopId, int sourceBusStopVisit) {
        int visit = 1;
        
        for (int i = 0; i < route.size(); i++) {
            BusRoute busRoute = route.get(i);
            BusStop busStop = busRoute.getBusStop();
            
            if (busStop.getBusStopId().equals(sourceBusStopId)) {
                if (visit == sourceBusStopVisit) {
                    return i;
                } else {
                    visit++;
                }
            }
        }
        
        return 0;
    }
    
    /**
     * Only stores the location for subclasses to use.
     */
    public void update(Location location) {
        latestLocation = location;
    }

    public abstract void reset();
    
    protected int getLastKnownPosition() {
        return lastKnownPosition;
    }
    
    /**
     * Resets back to the first position in the route.
     * @return true if reset happened.
     */
    protected boolean resetLastKnownLocation() {
        // Only a position past the start counts as a reset; a position already at 0 gives false.
        if (lastKnownPosition > 0) {
            lastKnownPosition = 0;
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Computes nearest bus-stop's position on route.
     * @param location
     * @return -1 if not found, else a non-negative position in {@link #route}.
     */
    protected int getNearestBusStopPositionInRoute(Location location) {
        // Among positions from lastKnownPosition on that hold a first visit, picks the one closest
        // to location. A minDistance of -1 means no candidate yet, and a tie keeps the earlier
        // position because the comparison is strict. The entry at lastKnownPosition always counts
        // as a first visit, so -1 comes back only when no position is searched, such as with an
        // empty route or lastKnownPosition at or past its end.
        int nearestBusStopPosition = -1;

        int[] routeVisits = computeRouteVisits();
        
        int minDistance = -1;

        // only search from the last known position onwards
        for (int i = lastKnownPosition; i < route.size(); i++) {
            if (routeVisits[i] != 1) {
                // only consider the first visit of each bus-stop
                continue;
            }
            
            BusRoute busRoute = route.get(i);
            BusStop busStop = busRoute.getBusStop();
            
            int distance = LocationHelper.computeDistance(location,
                busStop.getLocation());

            if (minDistance == -1 || distance < minDistance) {
                minDistance = distance;
                nearestBusStopPosition = i;
            }
        }
        
        return nearestBusStopPosition;
    }
    
    /**
     * For each position from lastKnownPosition on, counts how often its stop has occurred from
     * lastKnownPosition up to and including that position; earlier positions get 0. Example: with
     * lastKnownPosition 0 and stops A, B, A the result is 1, 1, 2, so the nearest-stop search
     * skips the second A. Each entry rescans the earlier positions, so the cost grows with the
     * square of the route length.
     */
    protected int[] computeRouteVisits() {
        int[] routeVisits = new int[route.size()];
        
        for (int i = 0; i < lastKnownPosition; i++) {
            routeVisits[i] = 0;
        }
        
        for (int i = lastKnownPosition; i < route.size(); i++) {
            BusRoute busRoute = route.get(i);
            BusStop busStop = busRoute.getBusStop();
            int visit = 1;
            
            for (int j = lastKnownPosition; j < i; j++) {
                BusRoute nextBusRoute = route.get(j);
                BusStop nextBusStop = nextBusRoute.getBusStop();
                
                if (busStop.getBusStopId().equals(nextBusStop.getBusStopId())) {
                    visit++;
                }
            }
            
            routeVisits[i] = visit;
        }
        
        return routeVisits;
    }

    /**
     * Plain mutable holder pairing a stop count with a distance; this class does not fill it.
     */
    public static class StopsAndDistanceInfo {
        public int stops;
        public int distance;
    }
}
