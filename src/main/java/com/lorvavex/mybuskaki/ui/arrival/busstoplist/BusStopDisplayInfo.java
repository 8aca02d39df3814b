/*
 * Flattens a list of bus stops into adapter rows of two kinds: a stop row, and an arrival-timings
 * row placed directly after each stop that has an entry in the arrival-adapter map. setView binds
 * a row into a BusStopListHolder. Stop rows show highlighted text and forward clicks to the
 * listener. Arrival rows attach the stop's current arrival adapter and wire the view, filter and
 * more buttons, a pop-up menu and the filter note. All of these work on the BusArrivalAdaptersInfo
 * entry shared through the map, so a view or filter change made from any control is kept across
 * rebinds.
 */
package com.lorvavex.mybuskaki.ui.arrival.busstoplist;

import android.content.Context;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.Bookmark;
import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.domain.Filter;
import com.lorvavex.mybuskaki.domain.Journey;
import com.lorvavex.mybuskaki.domain.Preferences;
import com.lorvavex.mybuskaki.domain.ThemeManager;
import com.lorvavex.mybuskaki.ui.arrival.BusArrivalMenuAdapter;
import com.lorvavex.mybuskaki.ui.dialogs.CreateJourneyDialog;
import com.lorvavex.mybuskaki.ui.dialogs.LegendDialog;
import com.lorvavex.mybuskaki.ui.dialogs.RoadIndexDialog;
import com.lorvavex.mybuskaki.ui.dialogs.SelectBusServicesDialog;
import com.lorvavex.mybuskaki.ui.dialogs.SelectJourneyDialog;
import com.lorvavex.mybuskaki.util.MetricHelper;
import com.lorvavex.mybuskaki.util.PackageHelper;
import com.lorvavex.mybuskaki.util.RefreshTimer;
import com.lorvavex.mybuskaki.util.RichTextHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BusStopDisplayInfo {

    /**
     * Holds BUS_STOP or BUS_ARRIVAL. The constants are 1 and 2 so that getItemViewType can
     * subtract one.
     */
    private int type;
    /**
     * Tells whether a stop row's timings are expanded; the arrow icon in setView reflects it.
     * newArrival leaves it false on arrival rows.
     */
    private boolean showArrival;
    private BusStop busStop;

    public static final int BUS_STOP = 1;
    public static final int BUS_ARRIVAL = 2;

    public static BusStopDisplayInfo newBusStop(BusStop stop) {
        BusStopDisplayInfo busStopInfo = new BusStopDisplayInfo();
        busStopInfo.type = BUS_STOP;
        busStopInfo.busStop = stop;
        busStopInfo.showArrival = false;
        return busStopInfo;
    }

    /**
     * The arrival row shares the same BusStop reference as the stop row it expands.
     */
    public static BusStopDisplayInfo newArrival(BusStopDisplayInfo info) {
        BusStopDisplayInfo arrivalInfo = new BusStopDisplayInfo();
        arrivalInfo.type = BUS_ARRIVAL;
        arrivalInfo.busStop = info.busStop;
        return arrivalInfo;
    }

    /**
     * Each stop row is followed at once by its arrival row when the map has the stop's id. For
     * example, stops A, B and C with only B in the map give A, B (showArrival true), B-arrival, C.
     * A null map yields stop rows only.
     */
    public static List<BusStopDisplayInfo> from(List<BusStop> busStops, Map<String, BusStopListAdapter.BusArrivalAdaptersInfo> busArrivalAdaptersInfo) {
        List<BusStopDisplayInfo> info = new ArrayList<>();

        for (BusStop busStop : busStops) {
            BusStopDisplayInfo busStopInfo = BusStopDisplayInfo.newBusStop(busStop);
            info.add(busStopInfo);

            if (busArrivalAdaptersInfo != null && busArrivalAdaptersInfo.containsKey(busStop.getBusStopId())) {
                 busStopInfo.showArrival = true;
                 info.add(BusStopDisplayInfo.newArrival(busStopInfo));
            }
        }

        return info;
    }

    /**
     * Both stop and arrival rows are re-resolved, each getting its own Bookmark.from result.
     * setView picks the bookmark icon by testing the stop with instanceof Bookmark.
     */
    public static void updateBookmarks(Context context, List<BusStopDisplayInfo> info) {
        for (BusStopDisplayInfo busStopInfo : info) {
            busStopInfo.busStop = Bookmark.from(context,busStopInfo.busStop);
        }
    }

    /**
     * This must equal the number of distinct values getItemViewType returns (0 and 1), so a new
     * row type needs both changed.
     */
    public static int getTotalItemViewTypes() {
        return 2;
    }

    public boolean isShowingArrival() {
        return showArrival;
    }

    public void toggleShowArrival() {
        showArrival = !showArrival;
    }

    public int getItemViewType() {
        // Adapter view types must lie in 0 to count-1, so BUS_STOP (1) maps to 0 and BUS_ARRIVAL
        // (2) maps to 1.
        return type - 1;
    }

    public int getViewResourceId() {
        // A type outside the two cases leaves 0, which is not a layout id.
        int resourceId = 0;

        switch (type) {
            case BUS_STOP:
                resourceId = R.layout.list_arrival_bus_stop;
                break;
            case BUS_ARRIVAL:
                resourceId = R.layout.list_arrival_bus_stop_timings;
                break;
        }

        return resourceId;
    }

    /**
     * Holders are recycled, so every listener, icon and visibility is set on each bind to
     * overwrite whatever a previous row left. A null busArrivalAdaptersInfo marks the list as
     * non-expandable. filterString is highlighted in the stop's text, and refreshTimer is reset
     * after a new service filter is saved.
     */
    public void setView(Fragment fragment, BusStopListHolder holder, String filterString, boolean allowBookmark, Map<String, BusStopListAdapter.BusArrivalAdaptersInfo> busArrivalAdaptersInfo, RefreshTimer refreshTimer, BusStopListAdapter.BusStopListAdapterListener listener) {
        final Context context = fragment.getContext();
        switch (type) {
            case BUS_STOP:
                // The title, stop id and road all use the same statusBackground theme colour for
                // the highlighted match.
                holder.title.setText(RichTextHelper.highlightText(
                        busStop.getTitle(),
                        filterString,
                        ThemeManager.getColor(context, R.attr.statusBackground)
                ));
                holder.busStopId.setText(RichTextHelper.highlightText(
                        busStop.getBusStopId(),
                        filterString,
                        ThemeManager.getColor(context, R.attr.statusBackground)
                ));
                holder.road.setText(RichTextHelper.highlightText(
                        busStop.getRoad(),
                        filterString,
                        ThemeManager.getColor(context, R.attr.statusBackground)
                ));
                holder.bookmark.setImageResource(
                        ThemeManager.resolveResourceId(context, busStop instanceof Bookmark ?
                                R.attr.icon_bookmark : R.attr.icon_no_bookmark
                ));

                // With arrival adapters present, an up or down arrow shows the expanded state with
                // a 10dp end margin; otherwise a right arrow gets 5dp. The margin is changed in
                // place on the existing layout params, so requestLayout is needed to apply it.
                ViewGroup.MarginLayoutParams marginLayout = (ViewGroup.MarginLayoutParams) holder.arrow.getLayoutParams();
                if (busArrivalAdaptersInfo != null) {
                    holder.arrow.setImageResource(ThemeManager.resolveResourceId(context, showArrival ? R.attr.icon_arrow_up : R.attr.icon_arrow_down));
                    marginLayout.setMarginEnd(MetricHelper.dipToPixel(context, 10));
                } else {
                    holder.arrow.setImageResource(ThemeManager.resolveResourceId(context, R.attr.icon_arrow_right));
                    marginLayout.setMarginEnd(MetricHelper.dipToPixel(context, 5));
                }
                holder.arrow.requestLayout();

                holder.panel.setOnClickListener(view -> {
                    if (listener != null) {
                        listener.selectBusStop(busStop);
                    }
                });

                holder.panel.setOnLongClickListener(view -> {
                    if (listener != null) {
                        listener.editBookmark(busStop);
                    }
                    // Returning true consumes the long press, so the plain click listener does not
                    // also fire.
                    return true;
                });

                holder.bookmark.setOnClickListener(view -> {
                    if (listener != null) {
                        listener.editBookmark(busStop);
                    }
                });

                holder.bookmark.setVisibility(allowBookmark ? View.VISIBLE : View.GONE);
                break;

            case BUS_ARRIVAL:
                // from() only creates arrival rows for ids that are keys of this map, which is
                // what this lookup relies on.
                final BusStopListAdapter.BusArrivalAdaptersInfo adaptersInfo = busArrivalAdaptersInfo.get(busStop.getBusStopId());

                holder.arrivalList.setAdapter(adaptersInfo.adapter);
                // The icon shows the view a tap switches to: the queue icon while the list adapter
                // is active, and the list icon otherwise.
                holder.viewButton.setImageResource(ThemeManager.resolveResourceId(context, adaptersInfo.adapter == adaptersInfo.listAdapter ? R.attr.icon_queue : R.attr.icon_list));
                holder.viewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switchView(context, holder.arrivalList, adaptersInfo);
                        holder.viewButton.setImageResource(ThemeManager.resolveResourceId(context, adaptersInfo.adapter == adaptersInfo.listAdapter ? R.attr.icon_queue : R.attr.icon_list));
                    }
                });

                // The button appears only for filterable stops. At bind time its icon follows
                // hasFilteredBusServices, but after a tap it follows isFilterEnabled.
                holder.filterButton.setVisibility(Filter.isFilterable(context, busStop.getBusStopId()) ? View.VISIBLE : View.GONE);
                holder.filterButton.setImageResource(ThemeManager.resolveResourceId(context, adaptersInfo.adapter.hasFilteredBusServices() ? R.attr.icon_filter_on : R.attr.icon_filter_off));
                holder.filterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // If a filter is already saved for this stop, a tap just toggles it.
                        // Otherwise a dialog opens, preselected with Filter.getFilter's list. Its
                        // callback saves the choice, reloads the adapter with those services,
                        // resets refreshTimer and updates the icon and note.
                        if (Filter.hasFilter(context, busStop.getBusStopId())) {
                            adaptersInfo.adapter.toggleFilter();
                            holder.filterButton.setImageResource(ThemeManager.resolveResourceId(context, adaptersInfo.adapter.isFilterEnabled() ? R.attr.icon_filter_on : R.attr.icon_filter_off));
                            setNoteVisibility(holder, adaptersInfo.adapter.hasFilteredBusServices());

                        } else {
                            List<String> activeBusServices = Filter.getFilter(context, busStop.getBusStopId());
                            SelectBusServicesDialog selectDialog = new SelectBusServicesDialog(busStop.getBusStopId(), activeBusServices, (selectedBusServices) -> {
                                Filter.setFilter(context, busStop.getBusStopId(), selectedBusServices);
                                adaptersInfo.adapter.setBusStop(busStop, selectedBusServices);
                                refreshTimer.reset();
                                holder.filterButton.setImageResource(ThemeManager.resolveResourceId(context, adaptersInfo.adapter.isFilterEnabled() ? R.attr.icon_filter_on : R.attr.icon_filter_off));
                                setNoteVisibility(holder, adaptersInfo.adapter.hasFilteredBusServices());
                            });
                            selectDialog.show(fragment.getChildFragmentManager(), "selectBusServicesDialog");
                        }
                    }
                });

                holder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The menu is rebuilt on each tap so that its labels match the current
                        // adapter and filter state. Every item's task dismisses the popup after
                        // acting.
                        final ListPopupWindow popupMenu = new ListPopupWindow(context);
                        List<BusArrivalMenuAdapter.PopupMenuItem> items = new ArrayList<>();

                        // action and task are reused for each item. Each PopupMenuItem keeps the
                        // values it was given when it was constructed.
                        String action = adaptersInfo.adapter == adaptersInfo.listAdapter ? context.getString(R.string.menu_switch_to_queue_view) : context.getString(R.string.menu_switch_to_list_view);
                        Runnable task = () -> {
                            switchView(context, holder.arrivalList, adaptersInfo);
                            holder.viewButton.setImageResource(ThemeManager.resolveResourceId(context, adaptersInfo.adapter == adaptersInfo.listAdapter ? R.attr.icon_queue : R.attr.icon_list));
                            popupMenu.dismiss();
                        };
                        items.add(new BusArrivalMenuAdapter.PopupMenuItem(action, task));

                        // The toggle item appears only when the adapter has a filter. Its label
                        // says "turn off" while services are being filtered out.
                        if (adaptersInfo.adapter.hasFilter()) {
                            action = adaptersInfo.adapter.hasFilteredBusServices() ? context.getString(R.string.menu_turn_off_filter) : context.getString(R.string.menu_turn_on_filter);
                            task = () -> {
                                adaptersInfo.adapter.toggleFilter();
                                holder.filterButton.setImageResource(ThemeManager.resolveResourceId(context, adaptersInfo.adapter.isFilterEnabled() ? R.attr.icon_filter_on : R.attr.icon_filter_off));
                                setNoteVisibility(holder, adaptersInfo.adapter.hasFilteredBusServices());
                                popupMenu.dismiss();
                            };
                            items.add(new BusArrivalMenuAdapter.PopupMenuItem(action, task));
                        }

                        // This item repeats the filter button's dialog path, so it is offered even
                        // when a filter already exists.
                        if (Filter.isFilterable(context, busStop.getBusStopId())) {
                            action = context.getString(R.string.menu_select_bus_services_to_display);
                            task = () -> {
                                List<String> activeBusServices = Filter.getFilter(context, busStop.getBusStopId());
                                SelectBusServicesDialog selectDialog = new SelectBusServicesDialog(busStop.getBusStopId(), activeBusServices, (selectedBusServices) -> {
                                    Filter.setFilter(context, busStop.getBusStopId(), selectedBusServices);
                                    adaptersInfo.adapter.setBusStop(busStop, selectedBusServices);
                                    refreshTimer.reset();
                                    holder.filterButton.setImageResource(ThemeManager.resolveResourceId(context, adaptersInfo.adapter.isFilterEnabled() ? R.attr.icon_filter_on : R.attr.icon_filter_off));
                                    setNoteVisibility(holder, adaptersInfo.adapter.hasFilteredBusServices());
                                });
                                selectDialog.show(fragment.getChildFragmentManager(), "selectBusServicesDialog");
                                popupMenu.dismiss();
                            };
                            items.add(new BusArrivalMenuAdapter.PopupMenuItem(action, task));
                        }

                        action = context.getString(R.string.menu_road_index);
                        task = () -> {
                            RoadIndexDialog roadIndexDialog = new RoadIndexDialog(busStop);
                            roadIndexDialog.show(fragment.getChildFragmentManager(), "roadIndexDialog");
                            popupMenu.dismiss();
                        };
                        items.add(new BusArrivalMenuAdapter.PopupMenuItem(action, task));

                        action = context.getString(R.string.menu_street_view);
                        task = () -> {
                            PackageHelper.openStreetView(context, busStop.getLatitude(), busStop.getLongitude());
                            popupMenu.dismiss();
                        };
                        items.add(new BusArrivalMenuAdapter.PopupMenuItem(action, task));

                        action = context.getString(R.string.menu_direction_to_bus_stop);
                        task = () -> {
                            PackageHelper.openDirectionToLocation(context, busStop.getLatitude(), busStop.getLongitude());
                            popupMenu.dismiss();
                        };
                        items.add(new BusArrivalMenuAdapter.PopupMenuItem(action, task));


                        action = context.getString(R.string.action_add_to_journey);
                        task = () -> {
                            // canAddBusStopToJourney decides between choosing an existing journey
                            // and creating a new one. Both paths add this stop to the chosen
                            // journey and report its id through listener.selectJourney.
                            if (Journey.canAddBusStopToJourney(context, busStop.getBusStopId())) {
                                new SelectJourneyDialog(busStop.getBusStopId(), journeyId -> {
                                    Journey journey = Journey.getJourney(context, journeyId);
                                    journey.addBusStop(context, busStop.getBusStopId());
                                    listener.selectJourney(journeyId);
                                }).show(fragment.getChildFragmentManager(), "selectJourneyDialog");
                                popupMenu.dismiss();

                            } else {
                                new CreateJourneyDialog(journeyId -> {
                                    Journey journey = Journey.getJourney(context,journeyId);
                                    journey.addBusStop(context, busStop.getBusStopId());
                                    listener.selectJourney(journeyId);
                                }).show(fragment.getChildFragmentManager(), "createJourneyDialog");
                                popupMenu.dismiss();
                            }
                        };
                        items.add(new BusArrivalMenuAdapter.PopupMenuItem(action, task));

                        action = context.getString(R.string.menu_legend);
                        task = () -> {
                            LegendDialog legendDialog = new LegendDialog();
                            legendDialog.show(fragment.getChildFragmentManager(), "legendDialog");
                            popupMenu.dismiss();
                        };
                        items.add(new BusArrivalMenuAdapter.PopupMenuItem(action, task));

                        popupMenu.setAdapter(new BusArrivalMenuAdapter(context, items));
                        // The popup is anchored to the more button, aligned to its end, and is
                        // 250dp wide.
                        popupMenu.setPromptPosition(ListPopupWindow.POSITION_PROMPT_BELOW);
                        popupMenu.setDropDownGravity(Gravity.END);
                        popupMenu.setAnchorView(holder.moreButton);
                        popupMenu.setWidth(MetricHelper.dipToPixel(context, 250));
                        popupMenu.show();
                    }
                });

                // Tapping the note toggles the filter the same way as the filter button does when
                // a filter exists.
                holder.note.setOnClickListener(view -> {
                    adaptersInfo.adapter.toggleFilter();
                    holder.filterButton.setImageResource(ThemeManager.resolveResourceId(context, adaptersInfo.adapter.isFilterEnabled() ? R.attr.icon_filter_on : R.attr.icon_filter_off));
                    setNoteVisibility(holder, adaptersInfo.adapter.hasFilteredBusServices());
                });

                holder.note.setVisibility(adaptersInfo.adapter.hasFilteredBusServices() ? View.VISIBLE : View.GONE);

                // Until the adapter has timings, a refreshing message takes the list's place.
                if (adaptersInfo.adapter.hasTimings()) {
                    holder.refreshingMessage.setVisibility(View.GONE);
                    holder.arrivalList.setVisibility(View.VISIBLE);

                } else {
                    holder.refreshingMessage.setVisibility(View.VISIBLE);
                    holder.arrivalList.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Flips the shared adapter between listAdapter and queueAdapter. The incoming adapter copies
     * its state from the outgoing one, and the choice is stored as "queue" or "list" through
     * Preferences.setLastViewSelection. The ListView must then be given the new adapter, because
     * the field change alone does not update it.
     */
    private void switchView(Context context, ListView view, BusStopListAdapter.BusArrivalAdaptersInfo adaptersInfo) {
        if (adaptersInfo.adapter == adaptersInfo.listAdapter) {
            adaptersInfo.adapter = adaptersInfo.queueAdapter;
            adaptersInfo.adapter.copyStatesFrom(adaptersInfo.listAdapter);
            Preferences.setLastViewSelection(context, "queue");

        } else {
            adaptersInfo.adapter = adaptersInfo.listAdapter;
            adaptersInfo.adapter.copyStatesFrom(adaptersInfo.queueAdapter);
            Preferences.setLastViewSelection(context, "list");
        }

        view.setAdapter(adaptersInfo.adapter);
    }

    private void setNoteVisibility(BusStopListHolder holder, boolean visible) {
        // A 600 ms slide from the bottom targets only the note. beginDelayedTransition has to run
        // before the visibility change so that the change is animated.
        Transition transition = new Slide(Gravity.BOTTOM);
        transition.setDuration(600);
        transition.addTarget(holder.note);

        TransitionManager.beginDelayedTransition((ViewGroup) holder.note.getParent(), transition);
        holder.note.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public BusStop getBusStop() {
        return busStop;
    }

}
