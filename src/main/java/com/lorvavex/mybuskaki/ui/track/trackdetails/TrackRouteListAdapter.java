/*
 * Keeps the list of stops along a tracked bus journey and redraws each stop's state as location
 * updates come in. setJourneyTrackerInfo builds the entries, clears the remembered tracking state
 * and gives the journey to the composite tracker. update() then runs the tracker against a
 * location, and the callback passed to the tracker rebuilds every entry's flags from scratch. That
 * callback and the public query methods share destinationBusStop, previousNearestBusStop, its
 * relativity and onTrack, so stop counts, distances and the track state all reflect the last
 * callback. Row views render those flags, and a long press or the popup menu sets a destination,
 * which goes back through the tracker and the listener.
 */
package com.lorvavex.mybuskaki.ui.track.trackdetails;

import android.app.Activity;
import android.location.Location;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.lorvavex.mybuskaki.MainActivity;
import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.BusRoute;
import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.domain.ThemeManager;
import com.lorvavex.mybuskaki.track.JourneyTrackerCompositeModel;
import com.lorvavex.mybuskaki.track.JourneyTrackerInfo;
import com.lorvavex.mybuskaki.track.JourneyTrackerModel;
import com.lorvavex.mybuskaki.ui.arrival.BusArrivalMenuAdapter;
import com.lorvavex.mybuskaki.util.LocationHelper;
import com.lorvavex.mybuskaki.util.Logger;
import com.lorvavex.mybuskaki.util.MetricHelper;
import com.lorvavex.mybuskaki.util.PackageHelper;
import com.lorvavex.mybuskaki.viewmodel.AppViewModel;

import java.util.ArrayList;
import java.util.List;

public class TrackRouteListAdapter extends BaseAdapter {

    /**
     * Cast once here and used for location, strings, theme colours, the inflater and bus stop
     * lookups.
     */
    private final MainActivity activity;

    private AppViewModel viewModel;

    /**
     * Entries in route order, holding only stops with coordinates and a parsed distance. The list
     * is replaced as a whole by setJourneyTrackerInfo and is an empty list rather than null once
     * the constructor returns.
     */
    private List<TrackRouteDisplayInfo> displayInfos;

    private JourneyTrackerInfo trackerInfo;
    private JourneyTrackerCompositeModel tracker;
    /**
     * Set to true only when the last callback got a nearest stop that is on the route.
     * getTrackState reads it together with the tracker mode.
     */
    private boolean onTrack;

    private BusStop destinationBusStop;
    /**
     * Latches to true when the callback reports being AT the destination. Only a new tracker info
     * or a new destination clears it, so later updates that move away still report arrival.
     */
    private boolean hadArrivedDestinationBusStop;
    /**
     * Last nearest stop that was found in displayInfos. It is kept across out-of-range updates so
     * the "was current" marker and the stop and distance counts still have a starting point.
     */
    private BusStop previousNearestBusStop;
    /**
     * Relativity recorded together with previousNearestBusStop. getStopsToDestination uses it to
     * decide whether the nearest stop itself still counts as a stop ahead.
     */
    private int previousNearestBusStopRelativity;
    private final OnDestinationSelectListener onDestinationSelectListener;

    public TrackRouteListAdapter(
            Activity activity,
            OnDestinationSelectListener onDestinationSelectListener)
    {
        this.activity = (MainActivity)activity;
        this.onDestinationSelectListener = onDestinationSelectListener;
        this.destinationBusStop = null;
        // The callback recomputes all display state on each run: it clears every entry, marks the
        // destination again, then marks the selectable range and the current or was-current stop.
        // No location is given here because update() supplies one on each call.
        this.tracker = new JourneyTrackerCompositeModel((nearestBusStop, relativity, distance) -> {
            // relativity: 1 = at, 2 = to, 3 = from, 4 = out of range
            Logger.debug("#: mode: %s, nearestBusStop: %s relativity: %s distance: %d",
                    tracker.getMode() == JourneyTrackerCompositeModel.MODE_ADHOC ? "Adhoc" : "Sticky",
                    nearestBusStop != null ? nearestBusStop.getTitle() : "-",
                    relativity == JourneyTrackerModel.RELATIVITY_AT_BUS_STOP ? "At" :
                        relativity == JourneyTrackerModel.RELATIVITY_FROM_PREVIOUS_BUS_STOP ? "From" :
                        relativity == JourneyTrackerModel.RELATIVITY_TO_NEXT_BUS_STOP ? "To" :
                        "Out-of-range",
                    distance
            );

            // Local snapshot so one pass works with a single destination value.
            BusStop destinationBusStop = this.destinationBusStop;

            for (TrackRouteDisplayInfo displayInfo : displayInfos) {
                // Cleared first so flags from the previous pass never linger; the destination flag
                // is set again straight after.
                displayInfo.clearState();

                if (destinationBusStop != null &&
                        displayInfo.getBusStop().getBusStopId().equals(destinationBusStop.getBusStopId()))
                {
                    displayInfo.setAsDestination();
                }
            }
            this.onTrack = false;

            // Only an in-route nearest stop counts as being on track; a non-null stop with
            // NOT_IN_ROUTE relativity takes the out-of-range branch.
            if (nearestBusStop != null && relativity != JourneyTrackerModel.RELATIVITY_NOT_IN_ROUTE) {
                this.onTrack = true;

                // The nearest stop can be missing from displayInfos because generateDisplayInfos
                // drops stops without coordinates or distance. In that case the code falls through
                // to the was-current marking with the old remembered stop.
                int position = getPositionForBusStop(nearestBusStop);
                if (position != -1) {
                    Logger.debug("#: set previousNearestBusStop: %s", nearestBusStop.getTitle());
                    previousNearestBusStop = nearestBusStop;
                    previousNearestBusStopRelativity = relativity;

                    // Arrival latches only for AT relativity at the destination, not for TO or
                    // FROM.
                    if (destinationBusStop != null &&
                            nearestBusStop.getBusStopId().equals(destinationBusStop.getBusStopId()) &&
                            relativity == JourneyTrackerModel.RELATIVITY_AT_BUS_STOP)
                    {
                        hadArrivedDestinationBusStop = true;
                    }

                    displayInfos.get(position).setRelativity(relativity, distance);

                    // Example: with the nearest stop at index 3, TO relativity makes entries 4 to
                    // the end selectable, while AT or FROM makes entries 3 to the end selectable.
                    if (relativity == JourneyTrackerModel.RELATIVITY_TO_NEXT_BUS_STOP) {
                        position++;
                    }
                    for (int i = position; i < displayInfos.size(); i++) {
                        displayInfos.get(i).setAsSelectable();
                    }
                    // Returning here skips the was-current marking below, so an in-route update
                    // shows the nearest stop only through setRelativity.
                    return;
                }
            } else {
                // out of range, assume out-of-range after previous nearest location
                BusStop p = this.previousNearestBusStop;
                if (p != null) {
                    int position = getPositionForBusStop(p);
                    if (position != -1) {
                        for (int i = position; i < displayInfos.size(); i++) {
                            displayInfos.get(i).setAsSelectable();
                        }
                    }
                } else {
                    // assume all are out-of-range
                    for (TrackRouteDisplayInfo displayInfo : displayInfos) {
                        displayInfo.setAsSelectable();
                    }
                }
            }

            // there is always only one previous nearest bus stop
            BusStop p = this.previousNearestBusStop;
            if (p != null) {
                int position = getPositionForBusStop(p);
                if (position != -1) {
                    displayInfos.get(position).setAsWasCurrent();
                }
            }
        }, null /* location is up to update() to be specified */);
        // Sets displayInfos to an empty list so getCount and the queries work before a journey is
        // given. This call already runs update(), which reads the activity's location.
        setJourneyTrackerInfo(null);
    }

    public void setViewModel(AppViewModel viewModel) {
        this.viewModel = viewModel;
    }

    public JourneyTrackerInfo getJourneyTrackerInfo() {
        return trackerInfo;
    }

    /**
     * displayInfos must be rebuilt before tracker.setJourneyTrackerInfo and update() run, because
     * the tracker callback walks that list and looks up positions in it.
     */
    public void setJourneyTrackerInfo(JourneyTrackerInfo trackerInfo) {
        if (trackerInfo != null) {
            Logger.debug("#: tracker info: %s", trackerInfo);

            this.displayInfos = generateDisplayInfos(trackerInfo);
            this.destinationBusStop =
                    trackerInfo.getDestinationBusStopId() != null
                            ? DataMall.getBusStopOrNull(activity, trackerInfo.getDestinationBusStopId())
                            : null;
            this.trackerInfo = trackerInfo;
        } else {
            this.displayInfos = new ArrayList<>();
            this.destinationBusStop = null;
            this.trackerInfo = null;
        }
        // Memory from the old journey is cleared in both branches so the new list is never marked
        // from stale positions.
        this.previousNearestBusStop = null;
        this.previousNearestBusStopRelativity = JourneyTrackerModel.RELATIVITY_NONE;
        this.hadArrivedDestinationBusStop = false;

        tracker.setJourneyTrackerInfo(activity, this.trackerInfo);
        // Cleared before update(), whose callback sets it again when the location is on the route.
        this.onTrack = false;
        update();
    }

    public void update() {
        update(activity.getLocation());
    }

    /**
     * The tracker fires the callback that mutates the entries, then notifyDataSetChanged makes the
     * list redraw from the new flags.
     */
    public void update(Location currentLocation) {
        tracker.update(currentLocation);
        notifyDataSetChanged();
    }

    /**
     * Clears the tracker's own state, then re-runs it at the activity's current location.
     */
    public void reset() {
        tracker.reset();
        update();
    }

    /**
     * Builds one entry per route stop returned by JourneyTrackerModel.getBusRoute, keeping route
     * order.
     */
    private List<TrackRouteDisplayInfo> generateDisplayInfos(JourneyTrackerInfo trackerInfo) {
        List<TrackRouteDisplayInfo> list = new ArrayList<>();

        List<BusRoute> busRoutes = JourneyTrackerModel.getBusRoute(activity, trackerInfo);

        for (BusRoute route : busRoutes) {
            // A result of -1 is treated as having no distance.
            int distance = LocationHelper.parseDistance(route.getDistance());

            BusStop busStop = route.getBusStop();

            // avoid adding bus stop entries with no location and distance
            if (busStop.getLatitude() != 0.0f &&
                busStop.getLongitude() != 0.0f &&
                distance != -1)
            {
                TrackRouteDisplayInfo displayInfo =
                        new TrackRouteDisplayInfo(busStop, distance);

                list.add(displayInfo);
            }
        }

        return list;
    }

    @Override
    public int getCount() {
        return displayInfos.size();
    }

    @Override
    public Object getItem(int i) {
        return displayInfos.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Positions serve as ids, so ids are not stable across setJourneyTrackerInfo calls.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        TrackRouteDisplayInfo displayInfo = (TrackRouteDisplayInfo)getItem(position);

        View convertView = view;
        // Recycled rows are reused, so every view below is set on each bind rather than only on
        // inflation.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)activity
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.list_track_route, parent, false);
        }

        View transitionFrom = convertView.findViewById(R.id.transition_from);
        View transitionTo = convertView.findViewById(R.id.transition_to);
        View busStopPanel = convertView.findViewById(R.id.bus_stop_panel);
        View busStopClickable = convertView.findViewById(R.id.bus_stop_clickable);
        View busAnchor = convertView.findViewById(R.id.bus_anchor);
        View busAnchorOld = convertView.findViewById(R.id.bus_anchor_old);
        View destinationAnchor = convertView.findViewById(R.id.destination_anchor);
        View arrivalAnchor = convertView.findViewById(R.id.arrival_anchor);
        ImageView moreButton = convertView.findViewById(R.id.more_button);

        TextView busStopIdView = convertView.findViewById(R.id.bus_stop_id);
        TextView busStopTitleView = convertView.findViewById(R.id.bus_stop_title);

        busStopIdView.setText(displayInfo.getBusStop().getBusStopId());
        busStopTitleView.setText(displayInfo.getBusStop().getTitle());

        // reset state
        arrivalAnchor.setVisibility(View.GONE);
        // Hidden first because a recycled row may still show the anchor of the entry it displayed
        // before.
        busAnchor.setVisibility(View.GONE);
        busAnchorOld.setVisibility(View.GONE);
        destinationAnchor.setVisibility(View.GONE);

        // display state anchor - mutually exclusive
        if (displayInfo.isArrived()) {
            arrivalAnchor.setVisibility(View.VISIBLE);
        } else if (displayInfo.isCurrent()) {
            busAnchor.setVisibility(View.VISIBLE);
        } else if (displayInfo.wasCurrent()) {
            busAnchorOld.setVisibility(View.VISIBLE);
        } else if (displayInfo.isDestination()) {
            destinationAnchor.setVisibility(View.VISIBLE);
        }

        // Three styles: current uses its own colours and a white icon, selectable uses the active
        // theme colours, and everything else uses the inactive colours.
        if (displayInfo.isCurrent()) {
            busStopTitleView.setTextColor(ThemeManager.getColor(activity, R.attr.currentRoutePrimaryTextColor));
            busStopIdView.setTextColor(ThemeManager.getColor(activity, R.attr.currentRouteSecondaryTextColor));
            busStopPanel.setBackgroundColor(ThemeManager.getColor(activity, R.attr.currentRouteBackgroundColor));
            moreButton.setImageResource(R.mipmap.default_icon_more_vertical_white);
        } else
        if (displayInfo.isSelectable()) {
            busStopTitleView.setTextColor(ThemeManager.getColor(activity, R.attr.activeRoutePrimaryTextColor));
            busStopIdView.setTextColor(ThemeManager.getColor(activity, R.attr.activeRouteSecondaryTextColor));
            busStopPanel.setBackgroundColor(ThemeManager.getColor(activity, R.attr.activeRouteBackgroundColor));
            moreButton.setImageResource(ThemeManager.resolveResourceId(activity, R.attr.icon_more_vertical));
        } else {
            busStopTitleView.setTextColor(ThemeManager.getColor(activity, R.attr.inactiveRoutePrimaryTextColor));
            busStopIdView.setTextColor(ThemeManager.getColor(activity, R.attr.inactiveRouteSecondaryTextColor));
            busStopPanel.setBackgroundColor(ThemeManager.getColor(activity, R.attr.inactiveRouteBackgroundColor));
            moreButton.setImageResource(ThemeManager.resolveResourceId(activity, R.attr.icon_more_vertical));
        }

        // Listeners are attached again on every bind and capture this row's entry, so a recycled
        // row acts on the entry it now shows. Returning false declines the long press for entries
        // that cannot become the destination.
        busStopClickable.setOnLongClickListener(v -> {
            if (!displayInfo.isSelectable() ||
                displayInfo.isCurrent() ||
                displayInfo.wasCurrent() ||
                displayInfo.isDestination())
            {
                return false;
            }
            setDestinationStop(displayInfo.getBusStop());
            return true;
        });
        busStopClickable.setOnClickListener(v -> showOptions(displayInfo, moreButton));
        moreButton.setOnClickListener(v -> showOptions(displayInfo, moreButton));

        // The sign picks the label. A positive value shows the "to" panel, a negative value shows
        // the "from" panel with the absolute value (-120 shows 120), and zero hides both.
        if (displayInfo.getRelativeDistance() > 0) {
            transitionFrom.setVisibility(View.GONE);
            transitionTo.setVisibility(View.VISIBLE);

            TextView distanceTo = convertView.findViewById(R.id.distance_to);
            distanceTo.setText(LocationHelper.displayDistance(displayInfo.getRelativeDistance()));
        } else
        if (displayInfo.getRelativeDistance() < 0) {
            transitionFrom.setVisibility(View.VISIBLE);
            transitionTo.setVisibility(View.GONE);

            TextView distanceFrom = convertView.findViewById(R.id.distance_from);
            distanceFrom.setText(LocationHelper.displayDistance(-displayInfo.getRelativeDistance()));
        } else
        {
            transitionFrom.setVisibility(View.GONE);
            transitionTo.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * The destination item appears under the same condition as the long press. The arrival item
     * needs a view model to navigate, and every item closes the popup after its action.
     */
    private void showOptions(TrackRouteDisplayInfo displayInfo, View anchorView) {
        ListPopupWindow popupWindow = new ListPopupWindow(activity);

        List<BusArrivalMenuAdapter.PopupMenuItem> menuItems = new ArrayList<>();

        if (!displayInfo.isSelectable() ||
             displayInfo.isCurrent() ||
             displayInfo.wasCurrent() ||
             displayInfo.isDestination())
        {
            // exclude the "Set As Destination" option
        } else {
            menuItems.add(new BusArrivalMenuAdapter.PopupMenuItem(
                    activity.getString(R.string.menu_set_destination),
                    () -> {
                        setDestinationStop(displayInfo.getBusStop());
                        popupWindow.dismiss();
            }));
        }

        menuItems.add(new BusArrivalMenuAdapter.PopupMenuItem(
                activity.getString(R.string.menu_view_arrival_timings),
                () -> {
                    if (viewModel != null) {
                        viewModel.navigateToBusStop(activity, displayInfo.getBusStop().getBusStopId());
                    }
                    popupWindow.dismiss();
        }));

        menuItems.add(new BusArrivalMenuAdapter.PopupMenuItem(
                activity.getString(R.string.menu_street_view),
                () -> {
                    PackageHelper.openStreetView(activity,
                            displayInfo.getBusStop().getLatitude(),
                            displayInfo.getBusStop().getLongitude()
                            );
                    popupWindow.dismiss();
        }));

        popupWindow.setAdapter(new BusArrivalMenuAdapter(activity, menuItems));
        popupWindow.setPromptPosition(ListPopupWindow.POSITION_PROMPT_BELOW);
        popupWindow.setDropDownGravity(Gravity.END);
        popupWindow.setAnchorView(anchorView);

        // Width of 250 dp converted to pixels for the current screen density.
        popupWindow.setWidth(MetricHelper.dipToPixel(activity, 250));
        popupWindow.show();
    }

    /**
     * Rows exist only while displayInfos is non-empty, which happens only after a non-null
     * trackerInfo was set, so trackerInfo has a value here.
     */
    private void setDestinationStop(BusStop busStop) {
        Logger.debug("#: setting destination stop: %s", busStop.getBusStopId());
        this.destinationBusStop = busStop;
        this.hadArrivedDestinationBusStop = false;
        tracker.setDestinationBusStop(busStop);
        trackerInfo.setDestinationBusStopId(this.destinationBusStop.getBusStopId());
        // Runs the tracker again so the callback flags the new destination before the listener
        // hears about it.
        this.update();

        if (onDestinationSelectListener != null) {
            onDestinationSelectListener.onDestinationSelect(this.destinationBusStop);
        }
    }

    /**
     * Linear scan by bus stop id. It returns -1 when the stop was filtered out of the list or
     * belongs to another journey.
     */
    private int getPositionForBusStop(BusStop busStop) {
        // TODO costly, store reference to the view
        for (int i = 0; i < getCount(); i++) {
            TrackRouteDisplayInfo displayInfo = (TrackRouteDisplayInfo)getItem(i);
            if (displayInfo.getBusStop().getBusStopId().equals(busStop.getBusStopId())) return i;
        }
        // busStop is not in cached list
        return -1;
    }

    /**
     * The first pass returns the first entry that is current or was current, or that has a
     * non-zero relative distance. Otherwise it picks the stop nearest in straight line and returns
     * the one before it. Example: distances 500, 300, 100 and 400 metres select index 2 and return
     * 1. An empty list returns 0.
     */
    public int getPositionForCurrentBusStop() {
        for (int i = 0; i < displayInfos.size(); i++) {
            TrackRouteDisplayInfo displayInfo = displayInfos.get(i);

            if (displayInfo.isCurrent() ||
                    displayInfo.wasCurrent() ||
                    displayInfo.getRelativeDistance() != 0) {

                Logger.debug("#: returning current bus stop position: %d", i);
                return i;
            }
        }

        // return bus stop position closest to current location
        Location location = activity.getLocation();
        int selectedIndex = 0; int selectedDistance = -1;

        for (int i = 0; i < displayInfos.size(); i++) {
            TrackRouteDisplayInfo displayInfo = displayInfos.get(i);

            int d = LocationHelper.computeDistance(location, displayInfo.getBusStop().getLocation());
            if (selectedDistance == -1 || d < selectedDistance) {
                if (i > 0) selectedIndex = i - 1;
                else selectedIndex = i;

                selectedDistance = d;
            }
        }
        Logger.debug("#: returning nearest bus stop position: %d", selectedIndex);
        return selectedIndex;
    }

    /**
     * Gives null unless both the stop count and the distance are known.
     */
    public JourneyTrackerModel.StopsAndDistanceInfo getStopsAndDistanceToDestination() {
        int stops = getStopsToDestination();
        int distance = getDistanceToDestination();

        if (stops != -1 && distance != -1) {
            JourneyTrackerModel.StopsAndDistanceInfo info = new JourneyTrackerModel.StopsAndDistanceInfo();
            info.stops = stops;
            info.distance = distance;
            return info;
        }
        return null;
    }

    /**
     * Counts stops from the remembered nearest stop to the destination. Example: nearest at index
     * 2 with AT relativity and destination at index 5 gives 1 and then counts up to 3 at index 5.
     * With FROM relativity the count starts at 2 and the result is 4. A destination at or before
     * the nearest stop gives -1.
     */
    public int getStopsToDestination() {
        if (this.destinationBusStop == null ||
                this.previousNearestBusStop == null ||
                this.displayInfos == null)
        {
            Logger.debug("#: n.a. reason: destination/nearest bus stop/display info not found");
            return -1;
        }

        for (int i = 0; i < displayInfos.size(); i++) {
            TrackRouteDisplayInfo displayInfo = displayInfos.get(i);

            if (displayInfo.getBusStop().getBusStopId().equals(previousNearestBusStop.getBusStopId())) {
                int stopsAway =
                        previousNearestBusStopRelativity == JourneyTrackerModel.RELATIVITY_FROM_PREVIOUS_BUS_STOP
                        ? 2 /* nearest bus stop and first bus stop after it */
                        : 1 /* first bus stop after nearest bus stop */;

                // Built only for the debug log; it plays no part in the count.
                String traceStops;
                if (previousNearestBusStopRelativity == JourneyTrackerModel.RELATIVITY_FROM_PREVIOUS_BUS_STOP) {
                    traceStops = "<" + previousNearestBusStop.getTitle() + ">";
                } else {
                    traceStops = previousNearestBusStop.getTitle() + "=" +
                            previousNearestBusStopRelativity + ">>" + stopsAway + ">>";
                }

                for (int j = i + 1; j < displayInfos.size(); j++) {
                    TrackRouteDisplayInfo d = displayInfos.get(j);
                    traceStops += "[" + d.getBusStop().getTitle() + "]";

                    if (d.getBusStop().getBusStopId().equals(destinationBusStop.getBusStopId())) {
                        Logger.debug("#: stops away: %d: %s", stopsAway, traceStops);
                        return stopsAway;
                    }
                    stopsAway++;
                }
                // cannot find destination, should not happen
                Logger.debug("#: n.a. reason: cannot find destination bus stop: %s", destinationBusStop.getBusStopId());
                return -1;
            }
        }
        // cannot find nearest entry, should not happen
        Logger.debug("#: n.a. reason: cannot find nearest bus stop");
        return -1;
    }

    /**
     * Adds the straight-line distance from the current location to the first stop after the
     * remembered one to the cumulative route distance from that stop to the destination. Example:
     * the first stop is 150 m away with cumulative 2000, and the destination has cumulative 3200,
     * giving 3200 - 2000 + 150 = 1350. If the destination is that first stop, the result is 150.
     */
    public int getDistanceToDestination() {
        // return if distance info is unobtainable
        if (this.destinationBusStop == null ||
            this.previousNearestBusStop == null ||
            this.displayInfos == null)
        {
            return -1;
        }

        for (int i = 0; i < displayInfos.size(); i++) {
            TrackRouteDisplayInfo displayInfo = displayInfos.get(i);

            if (displayInfo.getBusStop().getBusStopId().equals(previousNearestBusStop.getBusStopId())) {
                TrackRouteDisplayInfo previousDisplayInfo = null;
                int distance = 0;
                Location location = activity.getLocation();

                for (int j = i + 1; j < displayInfos.size(); j++) {
                    TrackRouteDisplayInfo d = displayInfos.get(j);

                    if (previousDisplayInfo == null) {
                        // Computed once, only for the first entry after the nearest stop.
                        distance = LocationHelper.computeDistance(location, d.getBusStop().getLocation());
                        // assume d is the nearest following bus stop
                        previousDisplayInfo = d;
                    }

                    if (d.getBusStop().getBusStopId().equals(destinationBusStop.getBusStopId())) {
                        if (previousDisplayInfo == d) {
                            Logger.debug("#: 0 bus stop away, immediate distance: %dm", distance);
                        } else {
                            Logger.debug("#: > 0 bus stop away, distance: %dm - %dm + %dm",
                                    d.getCumulativeDistance(), previousDisplayInfo.getCumulativeDistance(), distance);
                            distance = d.getCumulativeDistance() - previousDisplayInfo.getCumulativeDistance() + distance;
                        }
                        return distance;
                    }
                }
                // should not reach here
                break;
            }
        }
        return -1;
    }

    /**
     * Arrival is reported first, even without location services; then missing location services;
     * then the pending states. Pending means ADHOC mode without an on-route fix, so sticky mode
     * never counts as pending.
     */
    public int getTrackState() {
        if (hadArrivedDestinationBusStop) {
            return JourneyTrackerModel.TRACK_STATE_ARRIVED;
        }
        if (!LocationHelper.isLocationServiceAvailable(activity)) {
            return JourneyTrackerModel.TRACK_STATE_NO_LOCATION_SERVICES_AVAILABLE;
        }

        boolean isTrackerPending = tracker.getMode() == JourneyTrackerCompositeModel.MODE_ADHOC && !onTrack;

        if (this.destinationBusStop == null) {
            if (isTrackerPending) {
                return JourneyTrackerModel.TRACK_STATE_PENDING_DESTINATION_AND_TOO_FAR_FROM_ROUTE;
            } else {
                return JourneyTrackerModel.TRACK_STATE_PENDING_DESTINATION;
            }
        }
        if (isTrackerPending) {
            return JourneyTrackerModel.TRACK_STATE_TOO_FAR_FROM_ROUTE;
        }
        return JourneyTrackerModel.TRACK_STATE_TRACKING;
    }

    /**
     * Called after a destination is chosen and the list has been re-marked, with the chosen stop.
     */
    public interface OnDestinationSelectListener {
        void onDestinationSelect(BusStop busStop);
    }
}
