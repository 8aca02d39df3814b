/*
 * Follows a bus ride toward a destination stop from location fixes and answers how many stops and
 * metres remain. Each fix goes to the composite model, whose route callback records the latest
 * matched stop and its match level, and whose arrival callback raises the alert once; later fixes
 * are then ignored. The stop and distance queries walk the route list from that recorded stop to
 * the destination id. startMonitoring must run before any fix arrives, and both queries return -1
 * until a stop has been matched.
 */
package com.lorvavex.mybuskaki.track;

import android.content.Context;
import android.location.Location;

import com.lorvavex.mybuskaki.domain.BusRoute;
import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.util.LocationHelper;
import com.lorvavex.mybuskaki.util.LocationManager;
import com.lorvavex.mybuskaki.util.Logger;

import java.util.List;

public class JourneyTracker {

    private final Context context;

    private final LocationManager locationManager;
    private List<BusRoute> busRoutes;

    private final JourneyTrackerCompositeModel tracker;
    private JourneyTrackerInfo journeyTrackerInfo;

    /**
     * alerted latches true on the first arrival callback; it is cleared only by a fresh
     * startMonitoring or by construction, not by setJourneyTrackerInfo.
     */
    private boolean monitoring, alerted;
    private Location latestLocation;
    private Runnable onLocationUpdateTask;

    /**
     * Only reports with a real stop and a level other than RELATIVITY_NOT_IN_ROUTE update these
     * two fields, so a no-match fix keeps the last known position.
     */
    private BusStop previousNearestBusStop;
    private int previousNearestBusStopRelativity;

    public JourneyTracker(Context context, JourneyTrackerInfo journeyTrackerInfo, Runnable alert) {
        this.context = context;
        this.journeyTrackerInfo = journeyTrackerInfo;
        this.busRoutes = JourneyTrackerModel.getBusRoute(context, journeyTrackerInfo);
        this.tracker = new JourneyTrackerCompositeModel(
                (busStop, matchLevel, distance) -> {
                    // Match level 4: no match
                    if (busStop != null && matchLevel != JourneyTrackerModel.RELATIVITY_NOT_IN_ROUTE) {
                        this.previousNearestBusStop = busStop;
                        this.previousNearestBusStopRelativity = matchLevel;
                    }
                }, () -> {

            // The adhoc model reports arrival on every fix inside the alert range, so this latch
            // keeps the caller's alert to a single run per session.
            if (! alerted) {
                alerted = true;

                if (alert != null) {
                    alert.run();
                }
            }
        });

        this.tracker.setJourneyTrackerInfo(context, this.journeyTrackerInfo);
        this.monitoring = false;
        this.alerted = false;
        this.locationManager = new LocationManager(this.context, true);
    }

    public void setJourneyTrackerInfo(JourneyTrackerInfo journeyTrackerInfo) {
        this.journeyTrackerInfo = journeyTrackerInfo;
        this.busRoutes = JourneyTrackerModel.getBusRoute(this.context, journeyTrackerInfo);
        this.tracker.setJourneyTrackerInfo(this.context, journeyTrackerInfo);
    }

    public void startMonitoring() {
        // A second start while monitoring does nothing, so the location listener is registered
        // once.
        if (! this.monitoring) {
            this.locationManager.startLocationUpdates(location -> {
                if (! this.alerted) {
                    if (location != null) {
                        Logger.debugTrace("#: tracking journey: %f, %f", location.getLatitude(), location.getLongitude());
                        // The model runs before latestLocation is stored, and the matched stop it
                        // records is later paired with this same fix by getDistanceToDestination.
                        this.tracker.update(location);
                        this.latestLocation = location;
                        // Checked again because tracker.update may have just raised the alert; the
                        // update task is then skipped for this fix.
                        if (! this.alerted && this.onLocationUpdateTask != null) {
                            this.onLocationUpdateTask.run();
                        }
                    }
                }
            });
            this.locationManager.enableJourneyTracking();
            this.monitoring = true;
            this.alerted = false;
        }
    }

    public void stopMonitoring() {

        if (this.monitoring) {
            // Stopping keeps alerted, the matched stop and latestLocation, so the queries still
            // answer from the last fix.
            this.locationManager.stopLocationUpdates();
            this.monitoring = false;
        }
    }

    /**
     * Holds a single task; a later call replaces the earlier one.
     */
    public void onLocationUpdate(Runnable onLocationUpdateTask) {
        this.onLocationUpdateTask = onLocationUpdateTask;
    }

    /**
     * Returns null unless both queries succeed, that is neither returns -1.
     */
    public JourneyTrackerModel.StopsAndDistanceInfo getStopsAndDistanceToDestination() {
        JourneyTrackerModel.StopsAndDistanceInfo rc = null;
        int stopsNumber = getStopsToDestination();
        int distanceToDestination = getDistanceToDestination();

        if (stopsNumber != -1 && distanceToDestination != -1) {
            rc = new JourneyTrackerModel.StopsAndDistanceInfo();
            rc.stops = stopsNumber;
            rc.distance = distanceToDestination;
        }

        return rc;
    }

    /**
     * @return number of stops
     */
    public int getStopsToDestination() {
        // Example: route A, B, C, D with destination D and matched stop B at level
        // RELATIVITY_AT_BUS_STOP: rc starts at 1, C adds one, D breaks, giving 2; at
        // RELATIVITY_FROM_PREVIOUS_BUS_STOP it starts at 2 and gives 3.
        int rc = -1;

        if (previousNearestBusStop == null) {
            return rc;
        }

        for (int i=0; i<this.busRoutes.size(); i++) {
            BusRoute route = this.busRoutes.get(i);

            // The first occurrence of the matched stop id in the route is used; if the id is
            // absent, rc stays -1.
            if (route.getBusStop().getBusStopId().equals(this.previousNearestBusStop.getBusStopId())) {
                rc = 1;

                // Match level 3: location is between the previous stop and the nearest one
                if (previousNearestBusStopRelativity == JourneyTrackerModel.RELATIVITY_FROM_PREVIOUS_BUS_STOP) {
                    rc = 2;
                }

                int j = i + 1;

                while (j < this.busRoutes.size()) {
                    route = this.busRoutes.get(j);

                    if (route.getBusStop().getBusStopId().equals(this.journeyTrackerInfo.getDestinationBusStopId())) {
                        break;
                    } else {
                        rc++;
                    }

                    j++;
                }

                // The destination was not found after the matched stop, including when the matched
                // stop is the destination or the last stop, so the count is unknown.
                if (j >= this.busRoutes.size()) {
                    rc = -1;
                }

                break;
            }
        }

        return rc;
    }

    /**
     * @return distance to the destination, in meters
     */
    public int getDistanceToDestination() {
        // Result is the straight-line metres from the latest fix to the stop after the matched
        // one, plus the route distance from that stop to the destination.
        int rc = -1;

        if (previousNearestBusStop == null) {
            return rc;
        }

        for (int i=0; i<this.busRoutes.size(); i++) {
            BusRoute route = this.busRoutes.get(i);

            if (route.getBusStop().getBusStopId().equals(previousNearestBusStop.getBusStopId())) {

                int j = i + 1;
                BusRoute firstRoute = null;
                int distanceToNextStop = 0;

                while (j < this.busRoutes.size()) {
                    route = this.busRoutes.get(j);

                    if (firstRoute == null) {
                        firstRoute = route;
                        // Measured once, to the first stop after the matched one.
                        distanceToNextStop = LocationHelper.computeDistance(this.latestLocation, route.getBusStop().getLocation());
                    }

                    if (route.getBusStop().getBusStopId().equals(this.journeyTrackerInfo.getDestinationBusStopId())) {

                        // The next stop is itself the destination, so only the direct distance
                        // counts.
                        if (firstRoute == route) {
                            rc = distanceToNextStop;
                        } else {
                            // Cumulative distances are scaled by 1000 to metres. Example: next
                            // stop 300 m away, cumulative 1.2 there and 2.0 at the destination:
                            // 2000 - 1200 + 300 = 1100; the cast truncates any fraction.
                            rc = (int)(route.getCumulativeDistance() * 1000 - firstRoute.getCumulativeDistance() * 1000 + distanceToNextStop);
                        }

                        break;
                    }

                    j++;
                }

                if (j >= this.busRoutes.size()) {
                    rc = -1;
                }

                break;
            }
        }

        return rc;
    }

}
