/*
 * Classifies each location fix against the route after the base model's update and reports the
 * result through the route listener. It first fires the arrival listener on every fix within the
 * configured alert range of the destination. Then it finds the nearest route stop and decides
 * whether the fix is at that stop, between it and the next stop, between the previous stop and it,
 * or off route. When no case fits, it asks the base model to reset its last known location and
 * reclassifies the same fix, until the reset reports false.
 */
package com.lorvavex.mybuskaki.track;

import android.location.Location;

import com.lorvavex.mybuskaki.domain.BusRoute;
import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.domain.Configurations;
import com.lorvavex.mybuskaki.util.LocationHelper;

public class JourneyTrackerAdhocModel extends JourneyTrackerModel {

    private final int THRESHOLD = 2;

    public JourneyTrackerAdhocModel(OnUpdateRouteListener onUpdateRouteListener, final OnArrivingDestinationListener onArrivingDestinationListener) {
        super(onUpdateRouteListener, onArrivingDestinationListener);
    }

    @Override
    public void update(Location location) {
        // route and destinationBusStop are base-class fields and both are null-checked before use.
        super.update(location);

        if (route != null) {
            if (destinationBusStop != null) {
                // Fires on each qualifying fix, not only the first; JourneyTracker turns this into
                // a single alert.
                if (LocationHelper.computeDistance(location, destinationBusStop.getLocation()) < Configurations.getJourneyTrackerAlertRange() && onArrivingDestinationListener != null) {
                    onArrivingDestinationListener.onArrivingDestination();
                }
            }
            checkAndReportStatus(location);
        }
    }

    // Match levels: 1 at the stop, 2 past the stop, 3 before the stop, 4 no match
    private void checkAndReportStatus(Location location) {
        // Index -1 means no nearest stop was found in the route.
        int nearestBusStopIndex = getNearestBusStopPositionInRoute(location);

        if (nearestBusStopIndex != -1) {
            BusRoute candidateBusRoute = this.route.get(nearestBusStopIndex);
            BusStop candidateBusStop = candidateBusRoute.getBusStop();
            BusRoute previousBusRoute = nearestBusStopIndex > 0 ? route.get(nearestBusStopIndex - 1) : null;
            BusRoute nextBusRoute = nearestBusStopIndex + 1 < route.size() ? route.get(nearestBusStopIndex + 1) : null;
            BusStop previousBusStop = previousBusRoute != null ? previousBusRoute.getBusStop() : null;
            BusStop nextBusStop = nextBusRoute != null ? nextBusRoute.getBusStop() : null;

            // -1 marks a distance with no neighbouring stop, at the first or last route index.
            int distanceToPreviousBusStop = -1;
            int distanceToCandidateBusStop = LocationHelper.computeDistance(location, candidateBusStop.getLocation());
            int distanceToNextBusStop = -1;
            int distancePreviousToCandidateBusStop = -1;
            int distanceCandidateToNextBusStop = -1;

            if (previousBusStop != null) {
                distanceToPreviousBusStop = LocationHelper.computeDistance(location, previousBusStop.getLocation());
            }
            if (nextBusStop != null) {
                distanceToNextBusStop = LocationHelper.computeDistance(location, nextBusStop.getLocation());
            }

            if (previousBusStop != null) {
                distancePreviousToCandidateBusStop = LocationHelper.computeDistance(previousBusStop.getLocation(), candidateBusStop.getLocation());
            }
            if (nextBusStop != null) {
                distanceCandidateToNextBusStop = LocationHelper.computeDistance(candidateBusStop.getLocation(), nextBusStop.getLocation());
            }

            // Being within the at-stop range wins over every other case.
            if (distanceToCandidateBusStop <= Configurations.getJourneyTrackerAtBusStopRange()) {
                onUpdateRoute(candidateBusStop, RELATIVITY_AT_BUS_STOP, distanceToCandidateBusStop);
            } else {
                // Check if location in between bus stops
                if (distanceToPreviousBusStop != -1 && distanceToNextBusStop >= distanceCandidateToNextBusStop) {
                    if (distancePreviousToCandidateBusStop != -1) {
                        // Ellipse test: the path through the fix may be up to twice the
                        // stop-to-stop distance. Example: stops 400 m apart, fix 500 m from
                        // previous and 250 m from candidate: 750 <= 800, so the fix lies between
                        // them.
                        if ((distanceToPreviousBusStop + distanceToCandidateBusStop) <= (2 * distancePreviousToCandidateBusStop)) {
                            onUpdateRoute(candidateBusStop, RELATIVITY_FROM_PREVIOUS_BUS_STOP, distanceToCandidateBusStop);
                        } else {
                            // When the base reset reports true the same fix is classified again
                            // from scratch; otherwise it is reported as off route.
                            if (resetLastKnownLocation()) {
                                checkAndReportStatus(location);
                            } else {
                                onUpdateRoute(candidateBusStop, RELATIVITY_NOT_IN_ROUTE, distanceToCandidateBusStop);
                            }
                        }
                    }
                } else if ((distanceToCandidateBusStop + distanceToNextBusStop) <= (2 * distanceCandidateToNextBusStop)) {
                    // Unlike the other levels, this reports the distance to the next stop while
                    // naming the candidate.
                    onUpdateRoute(candidateBusStop, RELATIVITY_TO_NEXT_BUS_STOP, distanceToNextBusStop);
                } else {
                    if (resetLastKnownLocation()) {
                        checkAndReportStatus(location);
                    } else {
                        onUpdateRoute(candidateBusStop, RELATIVITY_NOT_IN_ROUTE, distanceToCandidateBusStop);
                    }
                }
            }
        } else {
            if (resetLastKnownLocation()) {
                checkAndReportStatus(location);
            } else {
                // A null stop with distance -1 means no route stop matched at all.
                onUpdateRoute(null, RELATIVITY_NOT_IN_ROUTE, -1);
            }
        }
    }

    private void onUpdateRoute(BusStop busStop, int matchLevel, int distance) {
        if (onUpdateRouteListener != null) {
            onUpdateRouteListener.onUpdateRoute(busStop, matchLevel, distance);
        }
    }

    @Override
    public void reset() {
    }

}
