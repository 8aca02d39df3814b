/*
 * Describes one row of the route list as one of three kinds: a road heading, a bus stop, or a bus
 * stop info row shown under an expanded stop. getBusRouteDisplayInfo turns route data into
 * headings and stops. It starts a new heading whenever the road changes and marks the first and
 * last stop. setView fills a BusServiceRouteHolder for the row's kind and sends clicks to the
 * adapter's listener. Expanded state and the cached other-services list live on the row object, so
 * they outlast view recycling.
 */
package com.lorvavex.mybuskaki.ui.guide.busservice;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.BusRoute;
import com.lorvavex.mybuskaki.domain.BusService;
import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.domain.ThemeManager;
import com.lorvavex.mybuskaki.ui.arrival.OnBusServiceSelectListener;
import com.lorvavex.mybuskaki.ui.dialogs.BusServiceListAdapter;
import com.lorvavex.mybuskaki.util.ListHelper;
import com.lorvavex.mybuskaki.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class BusServiceRouteDisplayInfo {

    /**
     * getItemViewType subtracts one from these values, so they must stay consecutive from 1, with
     * BUS_STOP_INFO the largest.
     */
    public static final int ROAD = 1;
    public static final int BUS_STOP = 2;
    public static final int BUS_STOP_INFO = 3;

    private final int type;
    private String road;
    private BusStop busStop;
    private String distance;
    private float cumulativeDistance;
    private boolean expandable;
    private boolean expanded;
    private boolean isFirst, isLast;
    /**
     * Services at this stop other than the guide's, filled on first use by getOtherBusServices.
     */
    private List<BusService> busServices;

    public BusServiceRouteDisplayInfo(String road) {
        this.type = ROAD;
        this.road = road;
    }

    public BusServiceRouteDisplayInfo(BusStop busStop, String distance, float cumulativeDistance, boolean expandable) {
        this.type = BUS_STOP;
        this.busStop = busStop;
        this.distance = distance;
        this.cumulativeDistance = cumulativeDistance;
        this.expandable = expandable;
        this.expanded = false;
        this.busServices = null; // on demand logic
    }

    public BusServiceRouteDisplayInfo(BusStop busStop) {
        this.type = BUS_STOP_INFO;
        this.busStop = busStop;
    }

    /**
     * Each route entry adds a road heading when its road differs from the previous entry's, and
     * then a stop row. A stop is not expandable when its distance is "-" or empty or it is a
     * non-stop. Stops on roads A, A, B give: heading A, stop, stop, heading B, stop.
     */
    public static List<BusServiceRouteDisplayInfo> getBusRouteDisplayInfo(List<BusRoute> busRoutes, boolean disableFirstRow) {
        List<BusServiceRouteDisplayInfo> list = new ArrayList<>();

        // build adapter
        String prevRoad = null;
        for (BusRoute busRoute : busRoutes) {
            BusStop busStop = busRoute.getBusStop();

            // add road
            if (!busStop.getRoad().equals(prevRoad)) {
                prevRoad = busStop.getRoad();
                list.add(new BusServiceRouteDisplayInfo(prevRoad));
            }

            // add bus stop
            boolean expandable = !("-".equals(busRoute.getDistance()) || "".equals(busRoute.getDistance()) || busStop.isNonStop());
            list.add(new BusServiceRouteDisplayInfo(busStop, busRoute.getDistance(), busRoute.getCumulativeDistance(), expandable));
        }

        // adapt expanded item
        if (disableFirstRow && list.size() > 1) {
            list.get(1).expandable = false;
        }

        // check extremities
        if (list.size() > 0) {
            list.get(1).isFirst = true;
            list.get(list.size() - 1).isLast = true;
        }
        return list;
    }

    /**
     * Maps ROAD, BUS_STOP and BUS_STOP_INFO (1 to 3) to view types 0 to 2.
     */
    public int getItemViewType() {
        return type -1;
    }

    public static int getTotalItemViewTypes() {
        return BUS_STOP_INFO; // max
    }

    public int getViewResourceId() {
        switch (type) {
            case ROAD:
                return R.layout.list_guide_route_road;
            case BUS_STOP:
                return R.layout.list_guide_route_bus_stop;
            case BUS_STOP_INFO:
                return R.layout.list_guide_route_bus_stop_info;
        }
        // Not reached, since every constructor sets one of the three kinds.
        return 0;
    }

    /**
     * Fills only the holder views that this row's kind uses. busServiceExcluded is the guide's
     * service, and it must be non-null for info rows because getOtherBusServices reads its number.
     */
    public void setView(
            final BusServiceRouteHolder holder,
            final BusService busServiceExcluded,    // for filtering
            final BusServiceRouteAdapter.BusServiceRouteAdapterListener listener) {

        switch (type) {
            case ROAD:
                holder.title.setText(road);
                break;

            case BUS_STOP:
                holder.title.setText(busStop.getTitle());
                holder.busStopId.setText(busStop.getBusStopId());
                holder.distance.setText(formatDistanceForDisplay(getDistance()));
                holder.topTrunk.setVisibility(isFirst ? View.INVISIBLE : View.VISIBLE);
                holder.bottomTrunk.setVisibility(isLast ? View.INVISIBLE : View.VISIBLE);
                if (this.isExpandable()) {
                    holder.panel.setClickable(true);
                    // The click listener is reattached on every bind, and the expanded flag lives
                    // on this object, so a recycled view follows this row's state. Collapsing asks
                    // the adapter to remove the info row below; expanding asks it to insert a new
                    // info row for this stop. The flag flips after the callback.
                    holder.panel.setOnClickListener(v -> {
                        if (expanded) {
                            holder.arrow.setImageResource(ThemeManager.resolveResourceId(holder.context, R.attr.icon_arrow_down));
                            listener.onBusStopCollapsed();
                        } else {
                            holder.arrow.setImageResource(ThemeManager.resolveResourceId(v.getContext(), R.attr.icon_arrow_up));
                            listener.onBusStopExpanded(new BusServiceRouteDisplayInfo(busStop));
                        }
                        expanded = !expanded;
                    });
                    // Sets the arrow from the stored flag on each bind, so a recycled view shows
                    // the right direction.
                    holder.arrow.setImageResource(ThemeManager.resolveResourceId(holder.context, expanded ? R.attr.icon_arrow_up : R.attr.icon_arrow_down));
                    holder.arrow.setVisibility(View.VISIBLE);
                } else {
                    // Non-expandable stops get no arrow and an unclickable panel, even when the
                    // view was last bound to an expandable stop.
                    holder.panel.setClickable(false);
                    holder.arrow.setVisibility(View.GONE);
                }
                break;

            case BUS_STOP_INFO:
                // The list is built once and cached on this row. The grid and its message are
                // hidden when no other service stops here.
                List<BusService> otherBusServices = getOtherBusServices(holder.context, busStop, busServiceExcluded);
                if (otherBusServices.size() > 0) {
                    holder.otherServices.setVisibility(View.VISIBLE);
                    holder.otherServices.setAdapter(new BusServiceListAdapter(holder.context, otherBusServices, new OnBusServiceSelectListener() {

                        @Override
                        public void onBusServiceSelect(BusService busService, boolean internal) {
                            // Tapping another service opens its schedule and route at this stop.
                            listener.viewScheduleAndRoute(busStop, busService);
                        }

                        @Override
                        public void onBusServiceLongClick(BusService busService) {
                        }
                    }));
                    holder.otherServicesMessage.setVisibility(View.VISIBLE);
                } else {
                    holder.otherServices.setVisibility(View.GONE);
                    holder.otherServicesMessage.setVisibility(View.GONE);
                }
                holder.viewScheduleLink.setOnClickListener(v -> listener.viewSchedule(busStop.getBusStopId()));
                holder.viewArrivalLink.setOnClickListener(v -> listener.navigateToBusStop(busStop.getBusStopId()));
                break;
        }
    }

    /**
     * synchronized covers the one-time fill of busServices; terminals use the terminal service
     * list. Entries with the excluded service's number are removed if the excluded direction is
     * null or equal to theirs. Excluding 10 in direction 1 from 10/1, 10/2 and 12/1 leaves 10/2
     * and 12/1, while a null direction leaves only 12/1. The exclusion is applied only on the
     * first call, and later calls return the cached list.
     */
    public synchronized List<BusService> getOtherBusServices(Context context, BusStop busStop, final BusService busServiceExcluded) {
        // cache on demand
        if (busServices == null) {
            String busStopId = busStop.getBusStopId();
            if (DataMall.isBusTerminal(context, busStopId)) {
                busServices = DataMall.getBusTerminalServices(context, busStopId);
            } else {
                busServices = DataMall.getBusServices(context, busStopId);
            }

            Logger.debug("#: bus service: %s, direction: %s", busServiceExcluded.getServiceNumber(), busServiceExcluded.getDirection());
            // Matches are collected first and removed afterwards, because removing inside the
            // for-each would break its iteration.
            List<BusService> same = new ArrayList<>();
            for (BusService busService : busServices) {
                if (busService.getServiceNumber().equals(busServiceExcluded.getServiceNumber())) {
                    if (busServiceExcluded.getDirection() == null || busServiceExcluded.getDirection().equals(busService.getDirection())) {
                        same.add(busService);
                    }
                }
            }
            for (BusService busService : same) {
                busServices.remove(busService);
            }
            // Sorted by normalized service number rather than the raw string.
            ListHelper.sort(busServices, (o1, o2) -> o1.getNormalizedServiceNumber().compareTo(o2.getNormalizedServiceNumber()));
        }
        return busServices;
    }

    /**
     * Null, empty, "-" and "?" mean no known distance and show a placeholder mark. Any other value
     * gets a km suffix, so "1.2" shows as "1.2km".
     */
    public static String formatDistanceForDisplay(String distance) {
        if (TextUtils.isEmpty(distance) || distance.equals("-") || distance.equals("?")) {
            return "╳";
        } else {
            return distance + "km";
        }
    }

    // Getter & Setter

    public BusStop getBusStop() {
        return busStop;
    }

    public void setBusStop(BusStop busStop) {
        this.busStop = busStop;
    }

    public int getType() {
        return type;
    }

    public String getRoad() {
        return road;
    }

    public void setRoad(String road) {
        this.road = road;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public float getCumulativeDistance() {
        return cumulativeDistance;
    }

    public boolean isExpandable() {
        return expandable;
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isExpanded() {
        return expanded;
    }
}
