/*
 * Feeds a ListView with one direction of a bus service: a start-terminal row, one row per route
 * summary, an end-terminal row and an operator row. setRouteSummaryInfo must be called before any
 * rows appear; it sets size to the summary count plus three. getItemViewType and getView choose
 * the same layout for each position, so a recycled row always carries a matching
 * BusServiceOverviewHolder. Taps on terminal and summary rows ask the parent fragment, cast to
 * BusServiceDirectionFragment, to show the route view scrolled to a stop and visit, and a tap on
 * the operator row opens that operator's link.
 */
package com.lorvavex.mybuskaki.ui.guide.busservice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.fragment.app.Fragment;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.BusRouteSummary;
import com.lorvavex.mybuskaki.domain.BusRouteSummaryInfo;
import com.lorvavex.mybuskaki.domain.BusService;
import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.util.Logger;

import java.util.List;

public class BusServiceOverviewAdapter extends BaseAdapter {

    private final Context context;
    private final Fragment fragment;

    /**
     * Zero until setRouteSummaryInfo runs, so an adapter attached to a list before its data
     * arrives shows no rows.
     */
    private int size;
    private BusService busService;
    private String direction;
    private BusRouteSummaryInfo busRouteSummaryInfo;
    private List<BusRouteSummary> busRouteSummary;

    public BusServiceOverviewAdapter(Fragment fragment) {
        context = fragment.getContext();
        this.fragment = fragment;
        size = 0;
    }

    public void setRouteSummaryInfo(BusService busService, String direction, BusRouteSummaryInfo busRouteSummaryInfo) {
        this.busService = busService;
        this.direction = direction;
        this.busRouteSummaryInfo = busRouteSummaryInfo;
        busRouteSummary = this.busRouteSummaryInfo.getRouteSummary();
        // Example: 4 summaries give a size of 7, with positions 0 and 5 as terminals, 1 to 4 as
        // summaries and 6 as the operator row. notifyDataSetChanged makes the attached list redraw
        // with the new count.
        size = this.busRouteSummaryInfo.getRouteSummary().size() + 3;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return size;
    }

    @Override
    public Object getItem(int position) {
        if (position == 0) {
            // first row is terminal bus stop (with timetable)
            return null;
        } else if (position <= busRouteSummary.size()) {
            // rest of rows are route summaries
            return busRouteSummary.get(position - 1);
        } else {
            // The end-terminal and operator rows both land here, so getView treats null as meaning
            // the row is not a summary.
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // These branches must match the layout choice in getView, because the list hands back a
        // convertView only within the same type, and that keeps the holder fields used there
        // valid.
        if (position == 0 || position == size - 2) { // first row and second last row are terminals
            return 0;
        } else if (position == size - 1) { // last row is operator
            return 1;
        } else { // the rest is route summary
            return 2;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        View v = convertView;

        try {
            BusRouteSummary summary = (BusRouteSummary) getItem(position);

            // The click lambdas below call into this parent, so the adapter works only inside a
            // fragment whose parent is a BusServiceDirectionFragment; a failed cast lands in the
            // outer catch.
            BusServiceDirectionFragment parent = (BusServiceDirectionFragment) fragment.getParentFragment();
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                int layout_id;
                if (position == 0 || position == size - 2) {
                    layout_id = R.layout.list_guide_overview_terminal;
                } else if (position == size - 1) {
                    layout_id = R.layout.list_guide_overview_operator;
                } else {
                    layout_id = R.layout.list_guide_overview_region;
                }
                v = inflater.inflate(layout_id, container, false);
                // The operator row gets the one-argument holder, which has only busOperator; other
                // rows pass summary == null to choose terminal fields over summary fields.
                v.setTag(position == size - 1 ? new BusServiceOverviewHolder(v) : new BusServiceOverviewHolder(v, summary == null));
            }
            BusServiceOverviewHolder holder = (BusServiceOverviewHolder) v.getTag();
            if (summary == null) {
                // terminal rows OR operator row
                if (position == 0) {
                    // timetable row
                    holder.terminal.setText(BusStop.expandRoadAbbreviation(busService.getStartBusStopName(context, direction)));
                    // The start terminal hides its top padding and shows its bottom padding; the
                    // end terminal shows the top and removes the bottom with GONE.
                    holder.topPadding.setVisibility(View.INVISIBLE);
                    holder.bottomPadding.setVisibility(View.VISIBLE);
                    // A failing service-info lookup only blanks the schedule text instead of
                    // failing the whole row.
                    try {
                        holder.schedule.setText(DataMall.getBusServiceInfo(context, busService.getServiceNumber(), direction).getSummary(context));
                    } catch (Exception e) {
                        holder.schedule.setText("");
                    }
                    holder.distance.setText(String.format(context.getString(R.string.msg_n_km), busRouteSummaryInfo.getTotalDistance()));
                } else if (position == size - 2) {
                    holder.terminal.setText(BusStop.expandRoadAbbreviation(busService.getEndBusStopName(context, direction)));
                    holder.topPadding.setVisibility(View.VISIBLE);
                    holder.bottomPadding.setVisibility(View.GONE);
                    holder.schedule.setText("");
                    holder.distance.setText("");
                } else {
                    // operator row
                    switch (busService.getOperator()) {
                        case "SMRT":
                            holder.busOperator.setText(context.getString(R.string.msg_operator_smrt));
                            break;
                        case "SBST":
                            holder.busOperator.setText(context.getString(R.string.msg_operator_sbs_transit));
                            break;
                        case "TTS":
                            holder.busOperator.setText(context.getString(R.string.msg_operator_tts));
                            break;
                        case "GAS":
                            holder.busOperator.setText(context.getString(R.string.msg_operator_gas));
                            break;
                    }
                }
                if (position == size - 1) {
                    // The link is resolved from the operator code at tap time; an unknown code
                    // gives an empty link, and any failure to start the viewer is logged.
                    holder.busOperator.setOnClickListener(view -> {
                        String link;
                        switch (busService.getOperator()) {
                            case "SMRT":
                                link = context.getString(R.string.link_smrt);
                                break;
                            case "SBST":
                                link = context.getString(R.string.link_sbs_transit);
                                break;
                            case "TTS":
                                link = context.getString(R.string.link_tts);
                                break;
                            case "GAS":
                                link = context.getString(R.string.link_gas);
                                break;
                            default:
                                link = "";
                                break;
                        }
                        try {
                            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                        } catch (Exception e) {
                            // Weblink not available
                            Logger.error(e);
                        }
                    });
                } else {
                    // Listeners are set again on every bind because they capture this position and
                    // the current service; otherwise a recycled row would keep the target of the
                    // row it last showed.
                    holder.terminal.setOnClickListener(s -> {
                        try {
                            int visit;
                            if (position == 0) {
                                // start terminal
                                visit = 1;
                                String busStopId =
                                        "1".equals(direction) ? busService.getDirection1FirstBusStopID() : busService.getDirection2FirstBusStopID();
                                parent.displayRouteViewAndScrollToBusStop(busStopId, visit);
                            } else {
                                // end terminal
                                // Direction type 3 always uses direction 1's last stop. When a
                                // route ends at its first stop, that end is the stop's second
                                // visit.
                                if (busService.getDirectionType() == BusService.LOOP) {
                                    String busStopId = busService.getDirection1LastBusStopID();
                                    visit = busService.getDirection1FirstBusStopID().equals(busStopId) ? 2 : 1;
                                    parent.displayRouteViewAndScrollToBusStop(busStopId, visit);
                                } else {
                                    // Other direction types pick the last and first stops by
                                    // direction, with the same rule for the visit count.
                                    if ("1".equals(direction)) {
                                        String busStopId = busService.getDirection1LastBusStopID();
                                        visit = busStopId.equals(busService.getDirection1FirstBusStopID()) ? 2 : 1;
                                        parent.displayRouteViewAndScrollToBusStop(busStopId, visit);
                                    } else {
                                        String busStopId = busService.getDirection2LastBusStopID();
                                        visit = busStopId.equals(busService.getDirection2FirstBusStopID()) ? 2 : 1;
                                        parent.displayRouteViewAndScrollToBusStop(busStopId, visit);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                    });
                }
            } else {
                // routes info row
                holder.region.setText(summary.getTitle());
                if (summary.getDetails().size() > 0) {
                    holder.subregion.setText(summary.getDetailsAsString());
                    holder.subregion.setVisibility(View.VISIBLE);
                } else {
                    holder.subregion.setVisibility(View.GONE);
                }
                // Only the first summary row, at position 1, drops its top padding, since it
                // directly follows the start terminal.
                if (position > 1) {
                    holder.topPadding.setVisibility(View.VISIBLE);
                } else {
                    holder.topPadding.setVisibility(View.GONE);
                }
                // set onClick event
                holder.road.setOnClickListener(s -> {
                    try {
                        Logger.debug("#: scrolling to bus stop ..");
                        // Passes the summary's stop id and visit count, the same pair the terminal
                        // rows compute for themselves.
                        parent.displayRouteViewAndScrollToBusStop(summary.getBusStop().getBusStopId(), summary.getVisit());
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                });
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        // If anything above throws, the exception is logged and the view is returned as far as it
        // was filled, which is null when the failure came before inflation.
        return v;
    }
}
