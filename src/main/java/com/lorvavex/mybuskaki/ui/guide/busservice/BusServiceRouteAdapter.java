/*
 * Feeds a ListView with the rows of one bus service's route: road headings, bus stops, and info
 * rows that are inserted under a stop when it is expanded and removed when it collapses.
 * setBusRoute builds the row list from DataMall data, and getView binds each row through
 * BusServiceRouteDisplayInfo.setView. Each bound row gets a listener that edits the shared row
 * list, opens BusArrivalDialog, or hands navigation to AppViewModel. setViewModel must be called
 * before dialog selections or stop navigation can reach the view model. getPositionForBusStop maps
 * a stop and visit back to a row index for scrolling.
 */
package com.lorvavex.mybuskaki.ui.guide.busservice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.lorvavex.mybuskaki.domain.BusService;
import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.ui.dialogs.BusArrivalDialog;
import com.lorvavex.mybuskaki.util.Logger;
import com.lorvavex.mybuskaki.viewmodel.AppViewModel;

import java.util.ArrayList;
import java.util.List;

public class BusServiceRouteAdapter extends BaseAdapter {

    private final Context context;
    private final Fragment fragment;
    private final ListView listView;
    /**
     * Service the guide shows. It is passed to every row so the info rows can leave it out of
     * their other-services list, and it is null after setBusRoute gets a null service number.
     */
    private BusService busService;
    /**
     * Row list shared by every bound row; expanding and collapsing change it, so getCount and
     * getItem must always read this field rather than a saved copy.
     */
    private List<BusServiceRouteDisplayInfo> list;
    private AppViewModel viewModel;

    public BusServiceRouteAdapter(Fragment fragment, ListView listView) {
        this.context = fragment.getContext();
        this.fragment = fragment;
        this.listView = listView;
        this.list = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes from the row kind, so ListView only hands back a recycled
        // convertView for a row with the same layout, and its holder matches that layout.
        return list.get(position).getItemViewType();
    }

    @Override
    public int getViewTypeCount() {
        // Returns 3, matching the types 0 to 2 from getItemViewType; ListView requires every type
        // to be below this count.
        return BusServiceRouteDisplayInfo.getTotalItemViewTypes();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // get view for item
        final BusServiceRouteDisplayInfo record = list.get(position);
        // A holder is built only for a freshly inflated view; a recycled view already carries one
        // for the same layout.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(record.getViewResourceId(), parent, false);
            convertView.setTag(new BusServiceRouteHolder(convertView));
        }
        
        // set view for item
        record.setView(
                (BusServiceRouteHolder)convertView.getTag(),
                // bus service used in guide
                busService,
                new BusServiceRouteAdapterListener() {
                    // A new listener is built on every bind and captures this row's position, so
                    // its list edits rely on the rows above not having shifted since the bind.
                    @Override
                    public void onBusStopExpanded(BusServiceRouteDisplayInfo info) {
                        // The info row goes directly under the expanded stop: a stop at position 5
                        // gets its info row at 6, and the list scrolls to 6.
                        list.add(position +1, info);
                        notifyDataSetChanged();
                        listView.smoothScrollToPosition(position +1);
                    }

                    @Override
                    public void onBusStopCollapsed() {
                        // Drops the info row at position + 1: rows 0 to position are kept and rows
                        // from position + 2 onward follow them. With position 5, row 6 disappears
                        // and the old row 7 becomes row 6.
                        List<BusServiceRouteDisplayInfo> bottom = list.subList(position +2, list.size());
                        list = list.subList(0, position +1);
                        list.addAll(bottom);
                        notifyDataSetChanged();
                    }

                    @Override
                    public void viewSchedule(String busStopId) {
                        // Looks the stop up by id and opens a schedule-only dialog for the guide's
                        // own service.
                        BusStop busStop = DataMall.getBusStop(context, busStopId);
                        BusArrivalDialog dialog = new BusArrivalDialog(
                                busStop,
                                busService,    // bus service used in guide
                                BusArrivalDialog.MODE_SCHEDULE_ONLY,
                                new BusArrivalDialog.BusArrivalDialogListener() {
                                    @Override
                                    public void onBusServiceSelect(BusService selectedBusService) {
                                        // Picking a service in the dialog switches the guide to
                                        // that service number.
                                        viewModel.navigateToBusService(selectedBusService.getServiceNumber());
                                    }

                                    @Override
                                    public void onDismiss() {
                                    }
                                }
                        );
                        dialog.show(fragment.getChildFragmentManager(), "busArrivalDialog");
                    }

                    @Override
                    public void viewScheduleAndRoute(BusStop busStop, BusService busService) {
                        // Unlike viewSchedule, this uses the stop and the service tapped in the
                        // row's other-services grid, and it shows the route as well.
                        BusArrivalDialog dialog = new BusArrivalDialog(
                                busStop,
                                busService,
                                BusArrivalDialog.MODE_SCHEDULE_AND_ROUTE,
                                new BusArrivalDialog.BusArrivalDialogListener() {
                                    @Override
                                    public void onBusServiceSelect(BusService selectedBusService) {
                                        viewModel.navigateToBusService(selectedBusService.getServiceNumber());
                                    }
                                    @Override
                                    public void onDismiss() {
                                    }
                                }
                        );
                        dialog.show(fragment.getChildFragmentManager(), "busArrivalDialog");
                    }

                    @Override
                    public void navigateToBusStop(String busStopId) {
                        if (viewModel != null) {    // safety
                            viewModel.navigateToBusStop(context, busStopId);
                            // close the enclosing dialog, if any
                            DialogFragment dialog = getParentDialogFragment(fragment);
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    }
                });

        return convertView;
    }

    /**
     * Walks from the given fragment up through its parents and returns the first DialogFragment,
     * which may be the fragment itself. Returns null when no fragment in the chain is a dialog.
     */
    private DialogFragment getParentDialogFragment(Fragment fragment) {
        while (fragment != null) {
            if (fragment instanceof DialogFragment) {
                return (DialogFragment)fragment;
            }
            fragment = fragment.getParentFragment();
        }
        return null;
    }

    public void setViewModel(AppViewModel viewModel) {
        this.viewModel = viewModel;
    }

    /**
     * With a bus stop id, the rows start from that stop on the given visit. Without one, the whole
     * route in the given direction is loaded. A null service number only clears busService and
     * leaves the current rows on screen.
     */
    public void setBusRoute(String busStopId, String serviceNumber, String direction, int visit) {
        Logger.debug("#: setting bus route: busStopId: %s servicenumber: %s direction: %s visit: %d", busStopId, serviceNumber, direction, visit);
        if (serviceNumber != null) {
            busService = new BusService();
            busService.setServiceNumber(serviceNumber);
            busService.setDirection(direction);
            busService.setVisit(visit);
            if (busStopId != null) {
                list = BusServiceRouteDisplayInfo.getBusRouteDisplayInfo(DataMall.getBusRouteFromBusStop(context, busStopId, serviceNumber, direction, visit), false);
            } else {
                list = BusServiceRouteDisplayInfo.getBusRouteDisplayInfo(DataMall.getBusRoute(context, serviceNumber, direction), false);
            }
            notifyDataSetChanged();
        } else {
            busService = null;
        }
    }

    public void clear() {
        list.clear();
        notifyDataSetChanged();
    }

    /**
     * Scans the rows in order and remembers the last road heading seen. Each non-road row whose
     * stop id matches uses up one visit until visit drops below 2. So visit 2 skips the first
     * match and returns the second, while visit 0 or 1 returns the first. With includeRoad, the
     * heading above that stop is returned instead. Returns 0 when nothing matches.
     */
    public int getPositionForBusStop(String busStopId, int visit, boolean includeRoad) {
        int count = list.size(), road = 0;
        for (int position = 0; position < count; position++) {
            BusServiceRouteDisplayInfo info = list.get(position);
            if (info.getType() == BusServiceRouteDisplayInfo.ROAD) {
                road = position;
            } else {
                if (info.getBusStop().getBusStopId().equals(busStopId)) {
                    // found
                    if (visit < 2) {
                        return includeRoad ? road : position;
                    }
                    visit--;
                }
            }
        }
        return 0;
    }

    /**
     * Callbacks from a bound row back to the adapter: expanding and collapsing edit the row list,
     * and the others open dialogs or navigate.
     */
    public interface BusServiceRouteAdapterListener {
        void onBusStopExpanded(BusServiceRouteDisplayInfo info);
        void onBusStopCollapsed();
        void viewSchedule(String busStopId);
        void viewScheduleAndRoute(BusStop busStop, BusService busService);
        void navigateToBusStop(String busStopId);
    }
}
