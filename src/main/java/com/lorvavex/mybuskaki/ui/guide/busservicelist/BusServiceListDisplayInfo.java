/*
 * Describes one row of the guide list and handles its expansion. A row is a region, bus stop, road
 * or bus service. Region rows open into road rows, while road rows and bus-stop rows open into
 * bus-service rows, with the children loaded from DataMall when the row is tapped. Each row keeps
 * its own expanded flag and expandSize, the number of rows shown beneath it, and passes changes up
 * to its parent and grandparent, so collapsing an ancestor removes its whole subtree in one cut.
 * The adapter supplies the holder and a listener that does the actual inserts and removals.
 */
package com.lorvavex.mybuskaki.ui.guide.busservicelist;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.BusService;
import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.domain.ThemeManager;
import com.lorvavex.mybuskaki.util.MetricHelper;

import java.util.ArrayList;
import java.util.List;

public class BusServiceListDisplayInfo {
    /**
     * The four type codes run from 1 to 4; getItemViewType and getTotalItemViewTypes rely on them
     * staying contiguous.
     */
    public static final int REGION = 1;
    public static final int BUS_STOP = 2;
    public static final int ROAD = 3;
    public static final int BUS_SERVICE = 4;

    private int type;
    private BusService busService;
    private BusStop busStop;
    private String region;
    private String title;
    /**
     * Start margin for the bus plate, as passed to MetricHelper.dipToPixel: 10 for top-level rows
     * and rows under a stop, 20 for rows under a road.
     */
    private int leftMargin;
    private boolean expanded;
    /**
     * Number of rows currently inserted under this item, including those added by expanded
     * children; the adapter removes this many on collapse.
     */
    private int expandSize;
    /**
     * Null for regions and bus stops, which are made only at top level; a road points to its
     * region, and a bus service to its road or stop.
     */
    private BusServiceListDisplayInfo parent;

    private BusServiceListDisplayInfo() {
        this.expanded = false;
        this.expandSize = 0;
    }

    /**
     * Only type and title are set; region stays null, because the title itself is the region name
     * used to load the roads.
     */
    public static BusServiceListDisplayInfo newRegion(String name) {
        BusServiceListDisplayInfo busServiceInfo = new BusServiceListDisplayInfo();
        busServiceInfo.type = REGION;
        busServiceInfo.title = name;
        return busServiceInfo;
    }

    public static BusServiceListDisplayInfo newBusStop(BusStop busStop) {
        BusServiceListDisplayInfo busServiceInfo = new BusServiceListDisplayInfo();
        busServiceInfo.type = BUS_STOP;
        busServiceInfo.busStop = busStop;
        return busServiceInfo;
    }

    /**
     * region is kept beside the road title because DataMall.getBusServicesByRegionAndRoad needs
     * both.
     */
    public static BusServiceListDisplayInfo newRoad(BusServiceListDisplayInfo parent, String road, String region) {
        BusServiceListDisplayInfo busServiceInfo = new BusServiceListDisplayInfo();
        busServiceInfo.type = ROAD;
        busServiceInfo.title = road;
        busServiceInfo.region = region;
        busServiceInfo.parent = parent;
        return busServiceInfo;
    }

    public static BusServiceListDisplayInfo newBusService(BusServiceListDisplayInfo parent, BusService busService, int leftMargin) {
        BusServiceListDisplayInfo busServiceInfo = new BusServiceListDisplayInfo();
        busServiceInfo.type = BUS_SERVICE;
        busServiceInfo.busService = busService;
        busServiceInfo.leftMargin = leftMargin;
        busServiceInfo.parent = parent;
        return busServiceInfo;
    }

    /**
     * Makes one row per service, all sharing the given parent and margin; an empty input gives an
     * empty list.
     */
    public static List<BusServiceListDisplayInfo> fromBusServices(BusServiceListDisplayInfo parent, List<BusService> busServices, int leftMargin) {
        List<BusServiceListDisplayInfo> result = new ArrayList<>();
        for (BusService busService : busServices) {
            result.add(newBusService(parent, busService, leftMargin));
        }
        return result;
    }

    public static List<BusServiceListDisplayInfo> fromRegions(List<String> regions) {
        List<BusServiceListDisplayInfo> result = new ArrayList<>();
        for (String region : regions) {
            result.add(newRegion(region));
        }
        return result;
    }

    public static List<BusServiceListDisplayInfo> fromRoads(BusServiceListDisplayInfo parent, String region, List<String> roads) {
        List<BusServiceListDisplayInfo> result = new ArrayList<>();
        for (String road : roads) {
            result.add(newRoad(parent, road, region));
        }
        return result;
    }

    public static List<BusServiceListDisplayInfo> fromBusStops(List<BusStop> busStops) {
        List<BusServiceListDisplayInfo> result = new ArrayList<>();
        for (BusStop busStop : busStops) {
            result.add(newBusStop(busStop));
        }
        return result;
    }

    public int getItemViewType() {
        return type - 1;
    }

    /**
     * Any type that is not a region, stop or road gets the bus-service layout.
     */
    public int getViewResourceId() {
        switch (type) {
            case REGION:
                return R.layout.list_guide_region;
            case BUS_STOP:
                return R.layout.list_guide_bus_stop;
            case ROAD:
                return R.layout.list_guide_road;
            default:
                return R.layout.list_guide_bus_service;
        }
    }

    /**
     * Called on every bind, so the click listener is replaced each time and captures the current
     * position and holder.
     */
    public void setView(BusServiceListHolder holder, int position, BusServiceListAdapter.BusServiceListAdapterListener listener) {
        switch (type) {
            case REGION:
                holder.title.setText(title);
                holder.row.setOnClickListener(v -> {
                    // The expanded state lives on this object, not on the holder, so it survives
                    // view recycling. Roads are loaded anew on each expand, so roads reopened
                    // after a collapse start collapsed with expandSize 0.
                    expanded = !expanded;
                    if (expanded) {
                        holder.arrow.setImageResource(ThemeManager.resolveResourceId(v.getContext(), R.attr.icon_arrow_up));
                        List<String> roads = DataMall.getRoads(holder.row.getContext(), title);
                        List<BusServiceListDisplayInfo> temp = fromRoads(this, title, roads);
                        expandSize = temp.size();
                        // Changes travel at most two levels up, which covers region, road and
                        // service. Example: a region opens 5 roads (region 5); one road opens 3
                        // services (road 3, region 8); collapsing the region then removes 8 rows.
                        if (parent != null) {
                            parent.expandSize += expandSize;
                            if (parent.parent != null) {
                                parent.parent.expandSize += expandSize;
                            }
                        }
                        listener.showRoad(position, temp);
                    }
                    else {
                        holder.arrow.setImageResource(ThemeManager.resolveResourceId(v.getContext(), R.attr.icon_arrow_down));
                        if (parent != null) {
                            parent.expandSize -= expandSize;
                            if (parent.parent != null) {
                                parent.parent.expandSize -= expandSize;
                            }
                        }
                        // expandSize still holds the count recorded on expand plus any rows added
                        // by children, which is the number of rows removed.
                        listener.hideRoad(position, expandSize);
                    }
                });
                break;

            case BUS_STOP:
                holder.title.setText(busStop.getTitle());
                holder.busStopId.setText(busStop.getBusStopId());
                holder.row.setOnClickListener(v -> {
                    expanded = !expanded;
                    if (expanded) {
                        holder.arrow.setImageResource(ThemeManager.resolveResourceId(v.getContext(), R.attr.icon_arrow_up));
                        List<BusService> busServices;
                        // Terminal stops get their services from a separate DataMall query, and
                        // other stops use the per-stop list.
                        boolean isBusTerminal = DataMall.isBusTerminal(holder.row.getContext(), busStop.getBusStopId());
                        Context context = holder.row.getContext();
                        busServices = isBusTerminal ? DataMall.getBusTerminalServices(context, busStop.getBusStopId()) :
                                DataMall.getBusServices(context, busStop.getBusStopId());
                        List<BusServiceListDisplayInfo> temp = fromBusServices(this, busServices, 10);
                        expandSize = temp.size();
                        if (parent != null) {
                            parent.expandSize += expandSize;
                            if (parent.parent != null) {
                                parent.parent.expandSize += expandSize;
                            }
                        }
                        listener.showBusServices(position, temp);
                    }
                    else {
                        holder.arrow.setImageResource(ThemeManager.resolveResourceId(v.getContext(), R.attr.icon_arrow_down));
                        if (parent != null) {
                            parent.expandSize -= expandSize;
                            if (parent.parent != null) {
                                parent.parent.expandSize -= expandSize;
                            }
                        }
                        listener.hideBusServices(position, expandSize);
                    }
                });
                break;

            // The default case covers BUS_SERVICE. The ROAD case below still matches ROAD even
            // though it comes after default, because the order of cases in a switch does not
            // affect matching.
            default:
                holder.busPlate.setBusService(busService,false,false);
                holder.row.setOnClickListener( v -> {
                    listener.selectBusService(busService);
                });
                // The cast requires the bus plate to sit inside a RelativeLayout. The margin is
                // set on every bind because a recycled view keeps the margin of its previous row.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.busPlate.getLayoutParams();
                layoutParams.setMarginStart(MetricHelper.dipToPixel(holder.busPlate.getContext(), leftMargin));
                holder.busPlate.setLayoutParams(layoutParams);
                holder.source.setText(busService.getStartBusStopName(holder.source.getContext()));
                holder.destination.setText(busService.getEndBusStopOrLoopName(holder.destination.getContext()));
                // Single direction shows only the right arrow; dual direction shows both, with the
                // same right arrow; a loop shows both, with the curved icon; any other type hides
                // both, and INVISIBLE keeps their space in the layout.
                switch (busService.getDirectionType()) {
                    case BusService.SINGLE_DIRECTION: {
                        holder.leftDirection.setVisibility(View.INVISIBLE);
                        holder.rightDirection.setVisibility(View.VISIBLE);
                        holder.rightDirection.setImageResource(ThemeManager.resolveResourceId(holder.row.getContext(), R.attr.icon_curve_right_arrow));
                        break;
                    }
                    case BusService.DUAL_DIRECTION: {
                        holder.leftDirection.setVisibility(View.VISIBLE);
                        holder.rightDirection.setVisibility(View.VISIBLE);
                        holder.rightDirection.setImageResource(ThemeManager.resolveResourceId(holder.row.getContext(), R.attr.icon_curve_right_arrow));
                        break;
                    }
                    case BusService.LOOP: {
                        holder.leftDirection.setVisibility(View.VISIBLE);
                        holder.rightDirection.setVisibility(View.VISIBLE);
                        holder.rightDirection.setImageResource(ThemeManager.resolveResourceId(holder.row.getContext(), R.attr.icon_curve_right));
                        break;
                    }
                    default: {
                        holder.leftDirection.setVisibility(View.INVISIBLE);
                        holder.rightDirection.setVisibility(View.INVISIBLE);
                    }
                }
                break;

            case ROAD: {
                holder.title.setText(title);
                holder.row.setOnClickListener(v -> {
                    expanded = !expanded;
                    if (expanded) {
                        holder.arrow.setImageResource(ThemeManager.resolveResourceId(v.getContext(), R.attr.icon_arrow_up));
                        // Services are filtered by both region and road title, then indented by 20
                        // to sit under the road.
                        List<BusService> busServices = DataMall.getBusServicesByRegionAndRoad(holder.row.getContext(), region, title);
                        List<BusServiceListDisplayInfo> temp = fromBusServices(this, busServices, 20);
                        expandSize = temp.size();
                        if (parent != null) {
                            parent.expandSize += expandSize;
                            if (parent.parent != null) {
                                parent.parent.expandSize += expandSize;
                            }
                        }
                        listener.showBusServices(position, temp);
                    }
                    else {
                        holder.arrow.setImageResource(ThemeManager.resolveResourceId(v.getContext(), R.attr.icon_arrow_down));
                        if (parent != null) {
                            parent.expandSize -= expandSize;
                            if (parent.parent != null) {
                                parent.parent.expandSize -= expandSize;
                            }
                        }
                        listener.hideBusServices(position, expandSize);
                    }
                });
            }
        }
    }

    /**
     * Must equal the number of type codes so that every getItemViewType result stays below it.
     */
    public static int getTotalItemViewTypes() {
        return 4;
    }
}
