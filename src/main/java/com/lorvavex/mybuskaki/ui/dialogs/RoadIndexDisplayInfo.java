/*
 * Models one row of a collapsible four-level index (region, road, bus stop, and a detail row for
 * one stop) and binds it to a RoadIndexHolder. Clicking a region, road or stop row toggles it.
 * Expanding builds child rows through the from* helpers and DataMall and hands them to the adapter
 * listener along with this row's position. Collapsing asks the listener to remove as many rows as
 * are counted beneath it. Each row keeps a running count of visible descendants in expandSize,
 * which is also adjusted on its parent and grandparent whenever it toggles, so that collapsing a
 * higher level removes its whole open subtree.
 */
package com.lorvavex.mybuskaki.ui.dialogs;

import android.view.View;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.BusService;
import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.domain.ThemeManager;
import com.lorvavex.mybuskaki.ui.arrival.OnBusServiceSelectListener;
import com.lorvavex.mybuskaki.util.ListHelper;

import java.util.ArrayList;
import java.util.List;

public class RoadIndexDisplayInfo {

    /**
     * Kind codes run 1 to 4 in nesting order; getItemViewType and getTotalItemViewTypes rely on
     * them being consecutive from 1, so a new kind needs the next number.
     */
    private static final int REGION = 1;
    private static final int ROAD = 2;
    private static final int BUS_STOP = 3;
    private static final int BUS_STOP_INFO = 4;

    private int type;
    /**
     * Rows currently shown beneath this one: set to the child count on expand, then raised or
     * lowered by descendants as they toggle. Example: a region opens 3 roads (3), then one road
     * opens 5 stops, making the road 5 and the region 8, so collapsing the region hides 8 rows.
     */
    private int expandSize;
    /**
     * Flipped on every click before branching, so it decides both which arrow icon is set and
     * whether rows are shown or hidden.
     */
    private boolean expanded;
    private String region;
    private String road;
    private BusStop busStop;
    /**
     * Left null by newRegion; the count propagation in setView climbs at most two parents, which
     * reaches from a stop row up to its region.
     */
    private RoadIndexDisplayInfo parent;

    private RoadIndexDisplayInfo() {
    }

    public static RoadIndexDisplayInfo newRegion(String region) {
        RoadIndexDisplayInfo info = new RoadIndexDisplayInfo();
        info.type = REGION;
        info.region = region;
        return info;
    }

    public static RoadIndexDisplayInfo newRoad(RoadIndexDisplayInfo parent, String region, String road) {
        RoadIndexDisplayInfo info = new RoadIndexDisplayInfo();
        info.parent = parent;
        info.type = ROAD;
        info.region = region;
        info.road = road;
        return info;
    }

    public static RoadIndexDisplayInfo newBusStop(RoadIndexDisplayInfo parent, String region, String road, BusStop busStop) {
        RoadIndexDisplayInfo info = new RoadIndexDisplayInfo();
        info.parent = parent;
        info.type = BUS_STOP;
        info.region = region;
        info.road = road;
        info.busStop = busStop;
        return info;
    }

    /**
     * Detail rows carry neither region nor road, only the stop, and setView installs no toggle for
     * them.
     */
    public static RoadIndexDisplayInfo newBusStopInfo(RoadIndexDisplayInfo parent, BusStop busStop) {
        RoadIndexDisplayInfo info = new RoadIndexDisplayInfo();
        info.parent = parent;
        info.type = BUS_STOP_INFO;
        info.busStop = busStop;
        return info;
    }

    /**
     * Returns the number of distinct view types, which equals the highest kind code, 4.
     */
    public static int getTotalItemViewTypes() {
        return BUS_STOP_INFO;
    }

    /**
     * Shifts the 1-based kind code into the 0-based range 0..3 that Android list adapters expect
     * for view types, e.g. BUS_STOP (3) becomes 2.
     */
    public int getItemViewType() {
        return type - 1;
    }

    /**
     * Any unrecognised kind falls to the region layout, matching the default branch in setView.
     */
    public int getViewResourceId() {
        switch(type) {
            case ROAD:
                return R.layout.list_road_index_road;
            case BUS_STOP:
                return R.layout.list_road_index_bus_stop;
            case BUS_STOP_INFO:
                return R.layout.list_road_index_bus_stop_info;
            default: // case REGION:
                return R.layout.list_road_index_region;
        }
    }

    /**
     * Binds the row and installs its click handler; contextBusStopId is passed to every DataMall
     * query below, and position is captured at bind time, so the listener receives the position
     * from this binding.
     */
    public void setView(RoadIndexHolder holder, int position, String contextBusStopId, RoadIndexAdapter.RoadIndexAdapterListener listener) {
        switch(type) {
            case ROAD:
                holder.title.setText(road);
                holder.row.setOnClickListener(view -> {
                    expanded = !expanded;
                    if(expanded) {
                        holder.arrow.setImageResource(ThemeManager.resolveResourceId(view.getContext(), R.attr.icon_arrow_up));
                        // Child rows are built fresh on each expand from DataMall's
                        // roads-and-stops data for this region and road, and each points back to
                        // this row as its parent.
                        List<RoadIndexDisplayInfo> infos = fromBusStops(this, region, road,
                                DataMall.getRoadIndexBusStops(holder.row.getContext(), contextBusStopId, region, road));
                        expandSize = infos.size();
                        // Adds this row's new children to its parent's and grandparent's counts so
                        // that collapsing either ancestor also removes these rows.
                        if(parent != null) {
                            parent.expandSize += expandSize;
                            if(parent.parent != null)
                                parent.parent.expandSize += expandSize;
                        }
                        listener.showBusStop(position, infos);

                    } else {
                        holder.arrow.setImageResource(ThemeManager.resolveResourceId(holder.context, R.attr.icon_arrow_down));
                        if (parent != null) {
                            parent.expandSize -= expandSize;
                            if(parent.parent != null)
                                parent.parent.expandSize -= expandSize;
                        }
                        // expandSize still holds the count from the last expand plus any
                        // descendant expansions since, so the listener removes the whole open
                        // subtree under this row.
                        listener.hideBusStop(position, expandSize);
                    }
                });
                break;
            case BUS_STOP:
                // Stop rows show the title followed by the stop id in parentheses.
                holder.title.setText(String.format("%s (%s)", busStop.getTitle(), busStop.getBusStopId()));
                holder.row.setOnClickListener(view -> {
                    expanded = !expanded;
                    if(expanded) {
                        holder.arrow.setImageResource(ThemeManager.resolveResourceId(view.getContext(), R.attr.icon_arrow_up));
                        // A stop always expands into exactly one detail row, so expandSize becomes
                        // 1.
                        List<RoadIndexDisplayInfo> infos = fromBusStopInfo(this, busStop);
                        expandSize = infos.size();
                        if(parent != null) {
                            parent.expandSize += expandSize;
                            if(parent.parent != null)
                                parent.parent.expandSize += expandSize;
                        }
                        listener.showBusStopInfo(position, infos);

                    } else {
                        holder.arrow.setImageResource(ThemeManager.resolveResourceId(holder.context, R.attr.icon_arrow_down));
                        if (parent != null) {
                            parent.expandSize -= expandSize;
                            if(parent.parent != null)
                                parent.parent.expandSize -= expandSize;
                        }
                        listener.hideBusStopInfo(position, expandSize);
                    }

                });
                break;
            case BUS_STOP_INFO:
                List<BusService> services;

                // Terminals take their service list from a separate DataMall query.
                if(DataMall.isBusTerminal(holder.context, busStop.getBusStopId())) {
                    services = DataMall.getBusTerminalServices(holder.context, busStop.getBusStopId());
                } else {
                    services = DataMall.getBusServices(holder.context, busStop.getBusStopId());
                }

                // Services linking the context stop to this stop go in the first grid; the rest of
                // this stop's services, matched by service number, go in the second.
                List<BusService> contextServices = DataMall.getBusServicesBetweenBusStops(holder.context, contextBusStopId, busStop.getBusStopId());
                List<BusService> otherServices = subtract(services, contextServices);

                // For a terminal the second grid shows all of its services, including any also
                // listed in the first grid.
                if(DataMall.isBusTerminal(holder.context, busStop.getBusStopId())) {
                    otherServices = services;
                }

                // Only the second grid's list is sorted, by normalized service number; the first
                // keeps the order DataMall returned.
                otherServices = sort(otherServices);

                // Picking a service in the first grid opens its schedule and route from the
                // context stop, looked up again by id; the second grid's listener uses this row's
                // stop instead. Long clicks do nothing in either grid.
                BusServiceListAdapter adapter = new BusServiceListAdapter(holder.context, contextServices, new OnBusServiceSelectListener() {
                    @Override
                    public void onBusServiceSelect(BusService service, boolean isTerminal) {
                        listener.viewScheduleAndRoute(DataMall.getBusStop(holder.context, contextBusStopId), service);
                    }

                    @Override
                    public void onBusServiceLongClick(BusService service) {
                    }
                });
                holder.services.setAdapter(adapter);

                adapter = new BusServiceListAdapter(holder.context, otherServices, new OnBusServiceSelectListener() {
                    @Override
                    public void onBusServiceSelect(BusService service, boolean isTerminal) {
                        listener.viewScheduleAndRoute(busStop, service);
                    }

                    @Override
                    public void onBusServiceLongClick(BusService service) {
                    }
                });
                holder.otherServices.setAdapter(adapter);

                // The caption and the second grid are shown or hidden together, depending on
                // whether any services are left for it.
                if (otherServices.size() > 0) {
                    holder.otherServicesMessage.setVisibility(View.VISIBLE);
                    holder.otherServices.setVisibility(View.VISIBLE);
                } else {
                    holder.otherServicesMessage.setVisibility(View.GONE);
                    holder.otherServices.setVisibility(View.GONE);
                }

                holder.viewArrivalLink.setOnClickListener(view -> {
                    listener.navigateToBusStop(busStop.getBusStopId());
                });

                break;
            default: // case REGION:
                holder.title.setText(region);
                holder.row.setOnClickListener(view -> {
                    expanded = !expanded;
                    if(expanded) {
                        holder.arrow.setImageResource(ThemeManager.resolveResourceId(view.getContext(), R.attr.icon_arrow_up));
                        // Roads are queried for this region with the same context stop id and
                        // wrapped as child rows of this one.
                        List<RoadIndexDisplayInfo> infos = fromRoads(this, region,
                                DataMall.getRoadIndexRoads(holder.row.getContext(), contextBusStopId, region));
                        expandSize = infos.size();
                        if(parent != null) {
                            parent.expandSize += expandSize;
                            if(parent.parent != null)
                                parent.parent.expandSize += expandSize;
                        }
                        listener.showRoad(position, infos);

                    } else {
                        holder.arrow.setImageResource(ThemeManager.resolveResourceId(holder.context, R.attr.icon_arrow_down));
                        if (parent != null) {
                            parent.expandSize -= expandSize;
                            if(parent.parent != null)
                                parent.parent.expandSize -= expandSize;
                        }
                        listener.hideRoad(position, expandSize);
                    }
                });

                break;
        }
    }

    // helper methods

    private static List<RoadIndexDisplayInfo> fromRoads(RoadIndexDisplayInfo parent, String region, List<String> roads) {
        List<RoadIndexDisplayInfo> infos = new ArrayList<>();
        for(String x : roads) {
            infos.add(newRoad(parent, region, x));
        }
        return infos;
    }

    private static List<RoadIndexDisplayInfo> fromBusStops(RoadIndexDisplayInfo parent, String region, String road, List<BusStop> busStops) {
        List<RoadIndexDisplayInfo> infos = new ArrayList<>();
        for(BusStop x : busStops) {
            infos.add(newBusStop(parent, region, road, x));
        }
        return infos;
    }

    private static List<RoadIndexDisplayInfo> fromBusStopInfo(RoadIndexDisplayInfo parent, BusStop busStop) {
        List<RoadIndexDisplayInfo> infos = new ArrayList<>();
        infos.add(newBusStopInfo(parent, busStop));
        return infos;
    }

    private static List<BusService> intersect(List<BusService> services1, List<BusService> services2) {
        List<BusService> intersect = new ArrayList<>();
        for(BusService x : services1) {
            boolean found = false;
            for(BusService y : services2) {
                if(x.getServiceNumber().equals(y.getServiceNumber())) {
                    found = true;
                    break;
                }
            }
            if(found)
                intersect.add(x);
        }
        return intersect;
    }

    /**
     * Keeps each entry of services1 whose service number matches none in services2, preserving
     * order and duplicates; services2 is scanned once per entry. Example: [10, 14, 857] minus [14]
     * gives [10, 857].
     */
    private static List<BusService> subtract(List<BusService> services1, List<BusService> services2) {
        List<BusService> subtract = new ArrayList<>();
        for(BusService x : services1) {
            boolean found = false;
            for(BusService y : services2) {
                if(x.getServiceNumber().equals(y.getServiceNumber())) {
                    found = true;
                    break;
                }
            }
            if(found == false)
                subtract.add(x);
        }
        return subtract;
    }

    /**
     * Orders by normalized service number through ListHelper and returns the same list reference
     * it was passed.
     */
    public static List<BusService> sort(List<BusService> services) {
        ListHelper.sort(services, (a, b) -> a.getNormalizedServiceNumber().compareTo(b.getNormalizedServiceNumber()));
        return services;
    }
}
