/*
 * Builds one row per bus stop in a journey, each showing arrival timings either as a list or as a
 * queue. setup fills four parallel lists together, so index i in list, listAdapters, queueAdapters
 * and isList always refers to the same stop. refresh can rebuild these lists from the journey,
 * then requests arrival info for each stop and hands each result to the adapter that row currently
 * shows. Dialog actions write to the Journey first and then call refresh(null, true), so the rows
 * are rebuilt from the stored state.
 */
package com.lorvavex.mybuskaki.ui.journey.journeydetails;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.BusService;
import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.domain.Filter;
import com.lorvavex.mybuskaki.domain.Journey;
import com.lorvavex.mybuskaki.domain.ThemeManager;
import com.lorvavex.mybuskaki.ui.arrival.BusArrivalBaseAdapter;
import com.lorvavex.mybuskaki.ui.arrival.BusArrivalListAdapter;
import com.lorvavex.mybuskaki.ui.arrival.BusArrivalMenuAdapter;
import com.lorvavex.mybuskaki.ui.arrival.BusArrivalQueueAdapter;
import com.lorvavex.mybuskaki.ui.arrival.OnBusServiceSelectListener;
import com.lorvavex.mybuskaki.ui.dialogs.BusAlertDialog;
import com.lorvavex.mybuskaki.ui.dialogs.BusArrivalDialog;
import com.lorvavex.mybuskaki.ui.dialogs.ConfirmationDialog;
import com.lorvavex.mybuskaki.ui.dialogs.LegendDialog;
import com.lorvavex.mybuskaki.ui.dialogs.SelectBusServicesDialog;
import com.lorvavex.mybuskaki.ui.views.ListView;
import com.lorvavex.mybuskaki.util.MetricHelper;

import java.util.ArrayList;
import java.util.List;

public class JourneyBusStopsAdapter extends BaseAdapter {

    private final Fragment fragment;

    private final Context context;

    /**
     * Holds the stops DataMall could find, in journey order. Ids that resolve to no stop are left
     * out, so row indexes follow this list rather than the journey's id list.
     */
    private final List<BusStop> list;

    private final List<BusArrivalListAdapter> listAdapters;

    private final List<BusArrivalQueueAdapter> queueAdapters;

    /**
     * Per-row flag: true shows the list adapter, false shows the queue adapter.
     */
    private final List<Boolean> isList;

    private final Journey journey;

    /**
     * Receives service selections, stop removals and refresh requests raised by rows and dialogs.
     */
    private final JourneyDetailsFragment.JourneyDetailsListener listener;

    public JourneyBusStopsAdapter(final Fragment fragment, final Journey journey,
                                  final JourneyDetailsFragment.JourneyDetailsListener listener) {
        this.fragment = fragment;
        this.context = fragment.getContext();
        this.journey = journey;
        this.listener = listener;
        this.list = new ArrayList<>();
        this.listAdapters = new ArrayList<>();
        this.queueAdapters = new ArrayList<>();
        this.isList = new ArrayList<>();

        this.setup(journey);
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public Object getItem(final int position) {
        return this.list.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Ids are plain positions, so they shift when a stop is removed.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final BusStop busStop = this.list.get(position);
        View view = convertView;

        // A recycled row is rebound in full below, click listeners included, because it may still
        // carry another position's handlers.
        if (view == null) {
            final LayoutInflater inflater = (LayoutInflater)
                    this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            //noinspection ConstantConditions
            view = inflater.inflate(R.layout.list_journey_bus_stop, parent, false);
        }

        final TextView title = view.findViewById(R.id.bus_stop_title);
        final ImageView switchViewButton = view.findViewById(R.id.view_button);
        final ImageView moreButton = view.findViewById(R.id.more_button);
        final ListView listView = view.findViewById(R.id.bus_arrival_timings);
        final View selectBusService = view.findViewById(R.id.select_bus_services);
        final boolean displayList = this.isList.get(position);
        final List<String> filter = this.journey.getFilter(busStop.getBusStopId());
        // A filterable stop with no services chosen yet shows a select-services prompt instead of
        // timings. For example, an empty filter on a filterable stop gives true, while a stop with
        // one chosen service gives false and shows its timings.
        final boolean selectableBusService = filter.size() == 0 && Filter.isFilterable(this.context, busStop.getBusStopId());

        title.setText(busStop.getTitle());
        // The button shows the icon of the other view, for example icon_queue while the list is
        // displayed.
        switchViewButton.setImageResource(ThemeManager.resolveResourceId(this.context,
                displayList ? R.attr.icon_queue : R.attr.icon_list));

        switchViewButton.setOnClickListener(v -> {
            this.switchView(position);

            // switchView has already flipped isList, so reading it again picks the new icon at
            // once.
            switchViewButton.setImageResource(ThemeManager.resolveResourceId(this.context, this.isList.get(position) ? R.attr.icon_queue : R.attr.icon_list));
        });

        if (selectableBusService) {
            listView.setVisibility(View.GONE);
            selectBusService.setVisibility(View.VISIBLE);
            // The dialog opens with no services selected. On confirm, the filter is saved to the
            // journey before both adapters are narrowed to it, and refresh(null, true) rebuilds
            // the rows.
            selectBusService.setOnClickListener(v -> {
                        // Select services filter
                        new SelectBusServicesDialog(busStop.getBusStopId(), new ArrayList<>(),
                                services -> {
                                    // Apply filter to Bus Arrival view
                                    this.journey.setFilter(this.context, busStop.getBusStopId(), services);
                                    this.listAdapters.get(position).setBusStop(busStop, services);
                                    this.queueAdapters.get(position).setBusStop(busStop, services);

                                    this.refresh(null, true);
                                })
                                .show(this.fragment.getChildFragmentManager(),
                                        "selectBusServicesDialog");
                    }
            );
        } else {
            listView.setVisibility(View.VISIBLE);
            selectBusService.setVisibility(View.GONE);
            // Only one of the two adapters is attached at a time. The hidden one keeps its own
            // state until switchView copies state across.
            listView.setAdapter(displayList ? this.listAdapters.get(position) : this.queueAdapters.get(position));
        }

        moreButton.setOnClickListener(button -> {
            // The menu is built anew on each tap, so its labels and entries match the row's
            // current state.
            final ListPopupWindow popup = new ListPopupWindow(this.context);
            final List<BusArrivalMenuAdapter.PopupMenuItem> list = new ArrayList<>();
            String menuLabel;

            // Switch view
            menuLabel = this.isList.get(position) ?
                    this.context.getString(R.string.menu_switch_to_queue_view) :
                    this.context.getString(R.string.menu_switch_to_list_view);
            list.add(new BusArrivalMenuAdapter.PopupMenuItem(menuLabel, () -> {
                        this.switchView(position);
                        popup.dismiss();
                    }
            ));

            // Select bus services
            if (Filter.isFilterable(this.context, busStop.getBusStopId())) {
                menuLabel = this.context.getString(R.string.menu_select_bus_services);
                list.add(new BusArrivalMenuAdapter.PopupMenuItem(menuLabel, () -> {
                            final List<String> currentFilter = this.journey.getFilter(busStop.getBusStopId());

                            new SelectBusServicesDialog(busStop.getBusStopId(), currentFilter, services -> {
                                this.journey.setFilter(this.context, busStop.getBusStopId(), services);
                                this.listAdapters.get(position).setBusStop(busStop, services);
                                this.queueAdapters.get(position).setBusStop(busStop, services);

                                this.refresh(null, true);
                            }).show(this.fragment.getChildFragmentManager(),
                                    "selectBusServicesDialog");

                            popup.dismiss();
                        }
                ));
            }

            // Remove bus stop from journey
            menuLabel = this.context.getString(R.string.menu_remove_bus_stop);
            list.add(new BusArrivalMenuAdapter.PopupMenuItem(menuLabel, () -> {
                        // The stop is removed only after confirmation. The rows are then reloaded,
                        // and the listener is told last.
                        new ConfirmationDialog(
                                this.context.getString(R.string.msg_confirmation_remove_bus_stop),
                                () -> {
                                    this.journey.removeBusStop(this.context, busStop.getBusStopId());
                                    this.refresh(null, true);

                                    // Notify listener of the removed bus stop
                                    this.listener.onBusStopRemoved();
                                }
                        ).show(this.fragment.getChildFragmentManager(),
                                "confirmationDialog");

                        popup.dismiss();
                    }
            ));

            // Legend
            menuLabel = this.context.getString(R.string.menu_legend);
            list.add(new BusArrivalMenuAdapter.PopupMenuItem(menuLabel, () -> {
                        new LegendDialog().show(this.fragment.getChildFragmentManager(),
                                "legendDialog");
                        popup.dismiss();
                    }
            ));

            popup.setAdapter(new BusArrivalMenuAdapter(this.context, list));
            popup.setPromptPosition( ListPopupWindow.POSITION_PROMPT_BELOW);
            popup.setDropDownGravity(Gravity.END);
            popup.setAnchorView(button);
            // Converts 250 dp to pixels for the screen's density.
            popup.setWidth(MetricHelper.dipToPixel(this.context, 250));
            popup.show();
        });

        return view;
    }

    /**
     * Posts to the main looper so the rebuild and notifyDataSetChanged run on the UI thread, and
     * the arrival requests start only after any reload.
     */
    public void refresh(final Runnable callback, final boolean reload) {
        final Handler handler = new Handler(Looper.getMainLooper());

        handler.post(() -> {
            if (reload) {
                this.setup(this.journey);
                this.notifyDataSetChanged();
            }

            // With no stops, no arrival request is sent and nothing would ever call back, so
            // callback runs at once.
            if (this.list.size() == 0) {
                if (callback != null) {
                    callback.run();
                }

                return;
            }

            // Counts answered requests. For example, with 3 stops the callback runs when the third
            // answer arrives, in whatever order the answers come.
            final List<String> busStopIds = new ArrayList<>();

            for (int i = 0; i < this.list.size(); ++i) {
                // The adapter is chosen when the request is sent, so only the view shown at that
                // moment receives the timings.
                final BusStop busStop = this.list.get(i);
                //noinspection rawtypes
                final BusArrivalBaseAdapter busArrivalAdapter = this.isList.get(i) ?
                        this.listAdapters.get(i) : this.queueAdapters.get(i);

                DataMall.asyncGetBusArrivalInfo(this.context, busStop.getBusStopId(), null, info -> {
                    busArrivalAdapter.updateBusArrivalInfo(info);
                    busStopIds.add(info.getBusStopId());

                    // Each answer compares the count with the list size at the moment it arrives.
                    // A null callback means no completion notice is wanted.
                    if (busStopIds.size() == this.list.size() && callback != null) {
                        callback.run();
                    }
                });
            }
        });
    }

    private void setup(final Journey journey) {
        // All four lists are cleared together so they grow back to the same length as rows are
        // rebuilt.
        this.list.clear();
        this.listAdapters.clear();
        this.queueAdapters.clear();
        this.isList.clear();

        final List<String> busStopIds = journey.getBusStops(this.context);

        for (String id : busStopIds) {
            BusStop busStop = DataMall.getBusStopOrNull(this.context, id);

            // Ids that DataMall cannot resolve are skipped and add nothing to any of the four
            // lists.
            if (busStop != null) {
                this.list.add(busStop);

                final OnBusServiceSelectListener selectListener = new OnBusServiceSelectListener() {
                    @Override
                    public void onBusServiceSelect(final BusService selected, final boolean enableAlert) {
                        // The full dialog mode is used only when alerts are enabled and the stop
                        // is neither a terminal nor non-stop. Otherwise only schedule and route
                        // are offered.
                        new BusArrivalDialog(busStop, selected,
                                enableAlert && !DataMall.isBusTerminal(JourneyBusStopsAdapter.this.context,
                                                busStop.getBusStopId()) && !busStop.isNonStop() ?
                                        BusArrivalDialog.MODE_ALL :
                                        BusArrivalDialog.MODE_SCHEDULE_AND_ROUTE,
                                new BusArrivalDialog.BusArrivalDialogListener() {
                                    @Override
                                    public void onBusServiceSelect(final BusService selected) {
                                        JourneyBusStopsAdapter.this.listener
                                                .onBusServiceSelected(selected.getServiceNumber());
                                    }

                                    @Override
                                    public void onDismiss() {
                                        JourneyBusStopsAdapter.this.listener.onRefreshArrivalTimings();
                                    }
                                }
                        ).show(JourneyBusStopsAdapter.this.fragment.getChildFragmentManager(),
                                "busArrivalDialog");
                    }

                    @Override
                    public void onBusServiceLongClick(final BusService selected) {
                        // A long press opens the alert dialog for this stop and service.
                        new BusAlertDialog(busStop, selected)
                                .show(JourneyBusStopsAdapter.this.fragment.getChildFragmentManager(),
                                        "busAlertDialog");
                    }
                };
                // Both adapters share one listener and, below, one filter, so either view behaves
                // the same for this stop.
                final BusArrivalListAdapter listAdapter = new BusArrivalListAdapter(this.context, selectListener, null);
                final BusArrivalQueueAdapter queueAdapter = new BusArrivalQueueAdapter(this.context, selectListener, null);

                this.listAdapters.add(listAdapter);
                this.queueAdapters.add(queueAdapter);

                final List<String> filter = journey.getFilter(id);

                listAdapter.setBusStop(busStop, filter);
                queueAdapter.setBusStop(busStop, filter);

                // Only a stored view of exactly "list" starts on the list view. Any other value,
                // including null, starts on the queue view.
                this.isList.add("list".equals(journey.getView(id)));
            }
        }
    }

    private void switchView(int position) {
        // Copies row state from the adapter being hidden into the one being shown, then records
        // the choice with journey.setView, which setup reads back through getView.
        if (this.isList.get(position)) {
            this.isList.set(position, false);
            this.queueAdapters.get(position).copyStatesFrom(this.listAdapters.get(position));
            this.journey.setView(this.context, this.list.get(position).getBusStopId(), "queue");
        } else {
            this.isList.set(position, true);
            this.listAdapters.get(position).copyStatesFrom(this.queueAdapters.get(position));
            this.journey.setView(this.context, this.list.get(position).getBusStopId(), "list");
        }

        // Rebinds the rows so getView attaches the newly chosen adapter.
        this.notifyDataSetChanged();
    }
}
