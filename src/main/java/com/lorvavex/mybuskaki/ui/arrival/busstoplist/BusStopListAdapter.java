/*
 * Turns a list of bus stops into ListView rows. When built with interception on, tapping a stop
 * row inserts an arrival-timing row directly below it instead of passing the tap to the host.
 * Arrival adapters are kept in a nested map: the outer key is the current view number and the
 * inner key is the bus stop id. setBusStopList prunes that map, getView hands it to each row, and
 * refreshBusArrivalInfo walks it whenever the RefreshTimer fires or a caller asks for a refresh.
 * setBusStopList should run before taps or refreshes, so that currentView names the map in use.
 */
package com.lorvavex.mybuskaki.ui.arrival.busstoplist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.fragment.app.Fragment;

import com.lorvavex.mybuskaki.domain.Bookmark;
import com.lorvavex.mybuskaki.domain.BusService;
import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.domain.BusStopArrivalInfo;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.domain.Filter;
import com.lorvavex.mybuskaki.domain.Preferences;
import com.lorvavex.mybuskaki.domain.RecentBusStop;
import com.lorvavex.mybuskaki.ui.arrival.BusArrivalBaseAdapter;
import com.lorvavex.mybuskaki.ui.arrival.BusArrivalListAdapter;
import com.lorvavex.mybuskaki.ui.arrival.BusArrivalQueueAdapter;
import com.lorvavex.mybuskaki.ui.arrival.OnBusServiceSelectListener;
import com.lorvavex.mybuskaki.ui.dialogs.BusAlertDialog;
import com.lorvavex.mybuskaki.ui.dialogs.BusArrivalDialog;
import com.lorvavex.mybuskaki.ui.views.NonOperatingServicesListener;
import com.lorvavex.mybuskaki.util.Logger;
import com.lorvavex.mybuskaki.util.RefreshTimer;
import com.lorvavex.mybuskaki.viewmodel.AppViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BusStopListAdapter extends BaseAdapter {
    /**
     * Callbacks from the host. getView wraps them so that a stop tap can be intercepted. Bus
     * service and bookmark events go through unchanged, while journey selection goes to the view
     * model instead.
     */
    public interface BusStopListAdapterListener {
        void selectBusStop(BusStop busStop);
        void selectBusService(BusService busService);
        void editBookmark(BusStop busStop);
        void selectJourney(String journeyId);
        void onRefreshArrivalTimings();
    }
    /**
     * Both a list and a queue adapter are built for each expanded stop. The adapter field points
     * at the one determineView chose, and refreshes update only that one.
     */
    public static class BusArrivalAdaptersInfo {
        public BusArrivalListAdapter listAdapter;
        public BusArrivalQueueAdapter queueAdapter;
        public BusArrivalBaseAdapter adapter;    // Current
    }


    /**
     * Display rows. While a stop shows arrivals, its arrival row sits immediately after the stop
     * row, so every later position shifts down by one.
     */
    private List<BusStopDisplayInfo> list;
    private int currentView;
    private String searchText;
    /**
     * Keyed by currentView, then by bus stop id. It is null when interception is off, so every use
     * is guarded by that flag.
     */
    private Map<Integer, Map<String, BusArrivalAdaptersInfo>> busArrivalAdaptersMap;
    private final Fragment fragment;
    private final Context context;
    private final boolean bookmarkEnabled;
    private final boolean interceptBusStopSelectAndShowArrival;
    private final BusStopListAdapterListener listener;
    /**
     * Created only when interception is on. Otherwise it stays null, and onPause, onResume and
     * refreshTimings all check the flag before touching it.
     */
    private RefreshTimer refreshTimer;
    /**
     * Stays null until setViewModel is called. The dialog callbacks check for null, but
     * selectJourney calls it directly, so it must be set before a journey row can be tapped.
     */
    private AppViewModel viewModel;

    public BusStopListAdapter(Fragment fragment, BusStopListAdapterListener listener, boolean bookmarkEnabled, boolean interceptBusStopSelectAndShowArrival) {
        this.fragment = fragment;
        this.context = fragment.getContext();
        this.viewModel = null;
        this.list = new ArrayList<>();
        this.listener = listener;
        this.bookmarkEnabled = bookmarkEnabled;
        this.interceptBusStopSelectAndShowArrival = interceptBusStopSelectAndShowArrival;
        if (interceptBusStopSelectAndShowArrival) {
            this.busArrivalAdaptersMap = new HashMap<>();
            this.refreshTimer =  new RefreshTimer(Preferences.getArrivalTimingRefreshInterval(context));
            // Each timer trigger refetches arrivals for every stop in the current view's map, with
            // no completion callback.
            this.refreshTimer.onTrigger(() -> {
                refreshBusArrivalInfo(null);
            });
        }
    }
    /**
     * Replaces the rows for a given view and search text, keeping arrival adapters only for stops
     * still present in the new list.
     */
    public void setBusStopList(int currentView, List<BusStop> busStopList, String searchText) {
        this.searchText = searchText;
        this.currentView = currentView;
        if (interceptBusStopSelectAndShowArrival) {
            // The inner map is created first, so the get on the next line never returns null while
            // interception is on.
            if (!busArrivalAdaptersMap.containsKey(currentView))
                busArrivalAdaptersMap.put(currentView, new HashMap<>());
        }
        Map<String, BusArrivalAdaptersInfo> arrivalAdaptersInfo = interceptBusStopSelectAndShowArrival ? busArrivalAdaptersMap.get(currentView) : null;
        // Rows are rebuilt from the bookmark-wrapped stops together with the current view's
        // adapter map, which is null when interception is off.
        this.list = BusStopDisplayInfo.from(Bookmark.fromList(context, busStopList), arrivalAdaptersInfo);
        // Prunes adapters whose stop left the list. For example, if the map holds A and B and the
        // new list has B and C, A is removed; C gets no entry until it is tapped. The ids are
        // collected first and removed afterwards, because removing while iterating keySet would
        // throw ConcurrentModificationException.
        if (interceptBusStopSelectAndShowArrival && busArrivalAdaptersMap.containsKey(currentView)) {
            // Expunge removed bus stops from arrival adapters map
            ArrayList<String> toBeRemoved = new ArrayList<>();
            arrivalAdaptersInfo = busArrivalAdaptersMap.get(currentView);
            Set<String> busStopIds = arrivalAdaptersInfo.keySet();
            for (String busStopId : busStopIds) {
                boolean found = false;
                for (BusStop busStop : busStopList) {
                    if (busStop.getBusStopId().equals(busStopId)) {
                        found = true;
                        break;
                    }
                }
                if (!found)
                    toBeRemoved.add(busStopId);
            }
            for (String busStopId : toBeRemoved) {
                arrivalAdaptersInfo.remove(busStopId);
            }
        }
        notifyDataSetChanged();
    }

    public void setViewModel(AppViewModel viewModel) { this.viewModel = viewModel; }
    /**
     * Re-reads bookmark state into the existing rows without rebuilding them, then redraws.
     */
    public void updateBookmarks() {
        BusStopDisplayInfo.updateBookmarks(context, list);
        notifyDataSetChanged();
    }
    /**
     * Empties only that view's inner map and keeps its outer key, so a later setBusStopList for
     * the same view reuses the map.
     */
    public void clear(int currentView) {
        if (interceptBusStopSelectAndShowArrival) {
            if (busArrivalAdaptersMap.containsKey(currentView))
                busArrivalAdaptersMap.get(currentView).clear();
        }
        list.clear();
        searchText = null;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() { return list.size(); }
    @Override
    public Object getItem(int position) { return list.get(position); }
    @Override
    public long getItemId(int position) { return position; }
    @Override
    public int getItemViewType(int position) { return list.get(position).getItemViewType(); }
    /**
     * ListView recycles views per type, so each row's getItemViewType must fall in the range 0 up
     * to this count.
     */
    @Override
    public int getViewTypeCount() { return BusStopDisplayInfo.getTotalItemViewTypes(); }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BusStopDisplayInfo info = (BusStopDisplayInfo)getItem(position);
        // A layout is inflated only when nothing is recycled. A recycled view already carries its
        // holder in its tag and matches this row's type.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(info.getViewResourceId(), parent, false);
            convertView.setTag(new BusStopListHolder(convertView));
        }

        // Copied to a final local so the anonymous listener below can toggle this row's state.
        final BusStopDisplayInfo infoFinal = info;
        final BusStopListHolder holder = (BusStopListHolder) convertView.getTag();
        info.setView(fragment, holder, searchText, bookmarkEnabled, interceptBusStopSelectAndShowArrival ? busArrivalAdaptersMap.get(currentView) : null, refreshTimer, new BusStopListAdapterListener() {
            @Override
            public void selectBusStop(BusStop busStop) {
                // The row's state is toggled first, and the branch then follows the new state:
                // showing means expand, and not showing means collapse.
                if (interceptBusStopSelectAndShowArrival) {
                    infoFinal.toggleShowArrival();

                    if (infoFinal.isShowingArrival()) {
                        OnBusServiceSelectListener onSelectListener = new OnBusServiceSelectListener() {
                            @Override
                            public void onBusServiceSelect(BusService busService, boolean isBusServiceAndTimingValid) {
                                // The same rule appears in expandToShowTimings: MODE_ALL only when the
                                // service and timing are valid and the stop is not non-stop,
                                // otherwise MODE_SCHEDULE_AND_ROUTE. Keep both in step.
                                int specialFilterFlag = (isBusServiceAndTimingValid && busStop.isNonStop() == false) ? BusArrivalDialog.MODE_ALL : BusArrivalDialog.MODE_SCHEDULE_AND_ROUTE;
                                // When the dialog closes, refreshTimings resets the timer so that
                                // timings are refreshed after the user has browsed.
                                BusArrivalDialog.BusArrivalDialogListener dialogListener = new BusArrivalDialog.BusArrivalDialogListener() {
                                    @Override
                                    public void onBusServiceSelect(BusService selectedService) {
                                        if (viewModel != null) {
                                            viewModel.navigateToBusService(selectedService.getServiceNumber());
                                        }
                                    }
                                    @Override
                                    public void onDismiss() {
                                        refreshTimings();
                                    }
                                };
                                BusArrivalDialog dialog = new BusArrivalDialog(busStop, busService, specialFilterFlag, dialogListener);
                                dialog.show(fragment.getChildFragmentManager(), "busArrivalDialog");
                            }
                            @Override
                            public void onBusServiceLongClick(BusService busService) {
                                BusAlertDialog dialog = new BusAlertDialog(busStop, busService);
                                dialog.show(fragment.getChildFragmentManager(), "busAlertDialog");
                            }
                        };
                        NonOperatingServicesListener onNonOperatingServicesCollapseExpand = new NonOperatingServicesListener() {
                            @Override
                            public void onCollapse() {}
                            @Override
                            public void onExpand() {}
                        };

                        BusArrivalAdaptersInfo busArrivalAdapter = new BusArrivalAdaptersInfo();
                        busArrivalAdapter.listAdapter = new BusArrivalListAdapter(context, onSelectListener, onNonOperatingServicesCollapseExpand);
                        busArrivalAdapter.queueAdapter = new BusArrivalQueueAdapter(context, onSelectListener, onNonOperatingServicesCollapseExpand);
                        busArrivalAdapter.adapter = busArrivalAdapter.listAdapter;

                        // The adapter starts as the list adapter. determineView may switch it to
                        // the queue adapter before any data is set.
                        determineView(busStop, busArrivalAdapter);

                        // Only the chosen adapter receives the stop and its saved filter. The
                        // other adapter stays unset.
                        busArrivalAdapter.adapter.setBusStop(busStop, Filter.getFilter(context, busStop.getBusStopId()));
                        // The new entry is registered under the current view so that later timer
                        // refreshes include this stop.
                        if (busArrivalAdaptersMap.containsKey(currentView))
                            busArrivalAdaptersMap.get(currentView).put(busStop.getBusStopId(), busArrivalAdapter);
                        refreshTimer.reset();
                        // The arrival row goes right after the tapped row. For example, tapping
                        // position 2 puts the arrival row at 3 and pushes the old row 3 to 4.
                        list.add(position + 1, BusStopDisplayInfo.newArrival(infoFinal));
                        RecentBusStop.setLastVisitedBusStop(context, busStop.getBusStopId());
                    }
                    else {
                        if (busArrivalAdaptersMap.containsKey(currentView))
                            busArrivalAdaptersMap.get(currentView).remove(busStop.getBusStopId());
                        // Collapsing depends on the arrival row being directly after the stop row,
                        // which the expand branch guarantees.
                        list.remove(position + 1); // Remove the one following the current position
                    }
                    // Both branches change the list, so redraw once here.
                    notifyDataSetChanged();
                }
                else
                    listener.selectBusStop(busStop);
            }
            @Override
            public void selectBusService(BusService busService) {
                listener.selectBusService(busService);
            }
            @Override
            public void editBookmark(BusStop busStop) {
                listener.editBookmark(busStop);
            }
            @Override
            public void selectJourney(String journeyId) {
                // A fresh random state string is set before navigating, so each journey opening is
                // marked with a new value.
                viewModel.setJourneyListingViewState(UUID.randomUUID().toString());
                viewModel.navigateToJourney(journeyId);
            }
            @Override
            public void onRefreshArrivalTimings() {refreshTimings();}
        });

        return convertView;
    }
    /**
     * Forward from the host's lifecycle so the timer stops while the screen is paused. It does
     * nothing when interception is off.
     */
    public void onPause() {
        if (interceptBusStopSelectAndShowArrival)
            refreshTimer.pause();
    }
    public void onResume() {
        if (interceptBusStopSelectAndShowArrival)
            refreshTimer.resume();
    }
    /**
     * Repeats the tap-to-expand path for the only listed stop. It runs only when interception is
     * on and the list holds exactly one row, and it does nothing otherwise.
     */
    public void expandToShowTimings() {
        // Show arrival timings of the single listed bus stop.
        if (interceptBusStopSelectAndShowArrival && list.size() == 1) {
            BusStopDisplayInfo info = list.get(0);
            BusStop busStop = info.getBusStop();

            final BusStop busStopFinal = busStop;
            OnBusServiceSelectListener onSelectListener = new OnBusServiceSelectListener() {
                @Override
                public void onBusServiceSelect(BusService busService, boolean isBusServiceAndTimingValid) {
                    // The same rule as in getView. MODE_ALL requires a valid service and timing
                    // and a stop that is not non-stop; anything else gets MODE_SCHEDULE_AND_ROUTE.
                    int specialFilterFlag = (isBusServiceAndTimingValid && busStopFinal.isNonStop() == false) ? BusArrivalDialog.MODE_ALL : BusArrivalDialog.MODE_SCHEDULE_AND_ROUTE;
                    BusArrivalDialog.BusArrivalDialogListener dialogListener = new BusArrivalDialog.BusArrivalDialogListener() {
                        @Override
                        public void onBusServiceSelect(BusService selectedService) {
                            if (viewModel != null) {
                                viewModel.navigateToBusService(selectedService.getServiceNumber());
                            }
                        }
                        @Override
                        public void onDismiss() {
                            refreshTimings();
                        }
                    };
                    BusArrivalDialog dialog = new BusArrivalDialog(busStopFinal, busService, specialFilterFlag, dialogListener);
                    dialog.show(fragment.getChildFragmentManager(), "busArrivalDialog");
                }
                @Override
                public void onBusServiceLongClick(BusService busService) {
                    BusAlertDialog dialog = new BusAlertDialog(busStopFinal, busService);
                    dialog.show(fragment.getChildFragmentManager(), "busAlertDialog");
                }
            };
            NonOperatingServicesListener onNonOperatingServicesCollapseExpand = new NonOperatingServicesListener() {
                @Override
                public void onCollapse() {}
                @Override
                public void onExpand() {}
            };

            BusArrivalAdaptersInfo busArrivalAdapter = new BusArrivalAdaptersInfo();
            busArrivalAdapter.listAdapter = new BusArrivalListAdapter(context, onSelectListener, onNonOperatingServicesCollapseExpand);
            busArrivalAdapter.queueAdapter = new BusArrivalQueueAdapter(context, onSelectListener, onNonOperatingServicesCollapseExpand);
            busArrivalAdapter.adapter = busArrivalAdapter.listAdapter;

            determineView(busStop, busArrivalAdapter);

            busArrivalAdapter.adapter.setBusStop(busStop, Filter.getFilter(context, busStop.getBusStopId()));
            // The map is checked before registering, because the entry exists only after
            // setBusStopList has run for currentView.
            if (busArrivalAdaptersMap.containsKey(currentView))
                busArrivalAdaptersMap.get(currentView).put(busStop.getBusStopId(), busArrivalAdapter);

            // With exactly one row, no arrival row is present yet, so the toggle turns showing on
            // and the new row goes at index 1.
            info.toggleShowArrival();
            list.add(1, BusStopDisplayInfo.newArrival(info));
            notifyDataSetChanged();
            refreshTimer.reset();
            RecentBusStop.setLastVisitedBusStop(context, busStop.getBusStopId());
        }
    }

    /**
     * Resets the timer only. It does nothing when interception is off.
     */
    public void refreshTimings() {
        if (interceptBusStopSelectAndShowArrival)
        refreshTimer.reset();
    }
    /**
     * Pauses the timer, refetches every stop, then resumes the timer and runs onFinish. onFinish
     * is called on both paths without a null check, so callers must pass one.
     */
    public void refreshTimings(Runnable onFinish) {
        if (interceptBusStopSelectAndShowArrival) {
            refreshTimer.pause();
            refreshBusArrivalInfo(() -> {
                refreshTimer.resume(true);
                onFinish.run();
            });
        }
        else {
            onFinish.run();
        }
    }
    /**
     * Starts one asynchronous fetch per stop in the current view. The completed list counts
     * replies, and when its size equals the snapshot size the adapter redraws once and onFinish
     * runs. For example, with three stops where one entry is null, that entry counts immediately
     * and the second reply brings the count to three.
     */
    private void refreshBusArrivalInfo(Runnable onFinish) {
        try {
            if (interceptBusStopSelectAndShowArrival && busArrivalAdaptersMap.containsKey(currentView)) {
                Map<String, BusArrivalAdaptersInfo> busArrivalInfo = busArrivalAdaptersMap.get(currentView);
                final ArrayList<String> completed = new ArrayList<>();
                // The keys are snapshotted, so the target count and the loop are unaffected if the
                // map changes while fetches are still pending.
                final ArrayList<String> originalList = new ArrayList<>(busArrivalInfo.keySet());
                if (originalList.size() > 0) {
                    for (String busStopId : originalList) {
                        final BusArrivalAdaptersInfo adaptersInfo = busArrivalInfo.get(busStopId);
                        if (adaptersInfo != null) {
                            DataMall.asyncGetBusArrivalInfo(context, busStopId, null, new DataMall.BusArrivalInfoListener() {
                                @Override
                                public void onReady(BusStopArrivalInfo arrivalInfo) {
                                    adaptersInfo.adapter.updateBusArrivalInfo(arrivalInfo);
                                    completed.add(busStopId);
                                    if (completed.size() == originalList.size()) {
                                        notifyDataSetChanged();
                                        if (onFinish != null)
                                            onFinish.run();
                                    }
                                }
                            });
                        }
                        else {
                            // A null entry still counts as done, so the total can be reached and
                            // onFinish is not left waiting.
                            completed.add(busStopId);
                            if (completed.size() == originalList.size()) {
                                notifyDataSetChanged();
                                if (onFinish != null)
                                    onFinish.run();
                            }
                        }
                    }
                }
                else {
                    // With no expanded stops there is nothing to fetch, so the caller is released
                    // at once.
                    if (onFinish != null)
                        onFinish.run();
                }
            }
            else {
                if (onFinish != null)
                    onFinish.run();
            }
        }
        catch (Exception e) {
            // Errors thrown while starting the fetches are logged, and onFinish still runs, so a
            // caller waiting to resume the timer is not stuck.
            Logger.error(e);
            if (onFinish != null)
                onFinish.run();
        }
    }
    /**
     * Picks which adapter is current from the view preference. With "auto", a stop whose filter
     * has entries gets the queue adapter and any other stop gets the list adapter. With "last",
     * the stored last selection is used. A value that matches neither "list" nor "queue" leaves
     * the adapter the caller set.
     */
    private void determineView(BusStop busStop, BusArrivalAdaptersInfo busArrivalAdapter) {
        // Determine view
        String sView = Preferences.getViewSelection(context);
        if ("auto".equals(sView)) {
            List<String> filter = Filter.getFilter(context, busStop.getBusStopId());
            if (filter != null && filter.size() > 0)
                sView = "queue";
            else
                sView = "list";
        }
        else if ("last".equals(sView)) {
            sView = Preferences.getLastViewSelection(context);
        }
        if ("list".equals(sView))
            busArrivalAdapter.adapter = busArrivalAdapter.listAdapter;
        else if ("queue".equals(sView))
            busArrivalAdapter.adapter = busArrivalAdapter.queueAdapter;
    }
}
