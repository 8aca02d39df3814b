/*
 * Shows live bus arrival timings for one stop, using one of two adapters (list or queue) on a
 * single ListView. The stop comes from the "busStopId" argument in onCreate, or from setBusStop
 * later. If the views are not ready yet, isRequestForArrivalInfo defers the header, adapter and
 * fetch work to onResume. Every load goes through fetchBusArrivalInfo, which the refresh timer,
 * swipe-to-refresh, network changes after the first delivery and stop changes all call; it pushes
 * each result into whichever adapter is attached. The filter button, the note view and the
 * overflow menu all toggle or edit the per-stop filter and then resync the filter icon and the
 * note. The timer is paused in onPause and resumed in onResume.
 */
package com.lorvavex.mybuskaki.ui.arrival;

import android.os.Bundle;
import android.transition.Slide;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.Bookmark;
import com.lorvavex.mybuskaki.domain.BusService;
import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.domain.BusStopArrivalInfo;
import com.lorvavex.mybuskaki.domain.Configurations;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.domain.Filter;
import com.lorvavex.mybuskaki.domain.Journey;
import com.lorvavex.mybuskaki.domain.Preferences;
import com.lorvavex.mybuskaki.domain.ThemeManager;
import com.lorvavex.mybuskaki.ui.dialogs.BookmarkDialog;
import com.lorvavex.mybuskaki.ui.dialogs.BusAlertDialog;
import com.lorvavex.mybuskaki.ui.dialogs.BusArrivalDialog;
import com.lorvavex.mybuskaki.ui.dialogs.CreateJourneyDialog;
import com.lorvavex.mybuskaki.ui.dialogs.LegendDialog;
import com.lorvavex.mybuskaki.ui.dialogs.RoadIndexDialog;
import com.lorvavex.mybuskaki.ui.dialogs.SelectBusServicesDialog;
import com.lorvavex.mybuskaki.ui.dialogs.SelectJourneyDialog;
import com.lorvavex.mybuskaki.ui.views.NonOperatingServicesListener;
import com.lorvavex.mybuskaki.util.Logger;
import com.lorvavex.mybuskaki.util.MetricHelper;
import com.lorvavex.mybuskaki.util.PackageHelper;
import com.lorvavex.mybuskaki.util.RefreshTimer;
import com.lorvavex.mybuskaki.viewmodel.AppViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BusArrivalTimingsFragment extends Fragment {

    /**
     * Stop currently shown. It stays null when no non-empty id argument was given and setBusStop
     * has not been called; fetchBusArrivalInfo does nothing while it is null.
     */
    private BusStop busStop;
    private AppViewModel viewModel;
    /**
     * Adapter attached to arrivalList. It always points at either listAdapter or queueAdapter.
     * Icons and menu labels compare it with listAdapter to decide what to show.
     */
    private BusArrivalBaseAdapter adapter;
    private BusArrivalListAdapter listAdapter;
    private BusArrivalQueueAdapter queueAdapter;
    /**
     * Drives periodic reloads. Its interval is read once from preferences in onCreate, and
     * onCreateView points its trigger at fetchBusArrivalInfo.
     */
    private RefreshTimer refreshTimer;
    private View networkNotAvailable;
    private View refreshingMessage;
    private ImageView viewButton;
    private ImageView filterButton;
    private ImageView moreButton;
    private ListView arrivalList;
    private TextView busStopTitle;
    private TextView busStopNumber;
    /**
     * Optional callback run on every touch of the root view; it is set through setOnTouchListener
     * and skipped while null.
     */
    private Runnable onTouchListener;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set when a stop was chosen before its views could show it, either from the arguments in
     * onCreate or from setBusStop with no view. onResume clears it and performs the deferred load
     * once.
     */
    private boolean isRequestForArrivalInfo;

    /**
     * Stores the stop id under "busStopId" in the fragment arguments, which the system keeps when
     * it recreates the fragment, so onCreate can resolve the stop again.
     */
    public static BusArrivalTimingsFragment newInstance(String busStopId) {
        BusArrivalTimingsFragment fragment = new BusArrivalTimingsFragment();
        Bundle args = new Bundle();
        args.putString("busStopId", busStopId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refreshTimer = new RefreshTimer(Preferences.getArrivalTimingRefreshInterval(getContext()));
        Bundle args = getArguments();
        if (args != null) {
            String busStopId = args.getString("busStopId");
            // A null or empty id leaves busStop null and the flag unset, so onResume loads
            // nothing.
            if (busStopId != null && !"".equals(busStopId)) {
                this.busStop = DataMall.getBusStop(getContext(), busStopId);
                // Views do not exist yet in onCreate, so only the flag is set here; onResume fills
                // the header, binds the adapter and fetches.
                this.isRequestForArrivalInfo = true;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_arrival_timings, parent, false);

        busStopTitle = view.findViewById(R.id.bus_stop_title);
        busStopNumber = view.findViewById(R.id.bus_stop_id);
        viewButton = view.findViewById(R.id.view_button);
        filterButton = view.findViewById(R.id.filter_button);
        moreButton = view.findViewById(R.id.more_button);
        arrivalList = view.findViewById(R.id.arrival_list);
        refreshLayout = view.findViewById(R.id.arrival_list_refresh);
        networkNotAvailable = view.findViewById(R.id.network_not_available);
        refreshingMessage = view.findViewById(R.id.refreshing_message);
        View note = view.findViewById(R.id.note);

        // Stays hidden until the network observer reports "available".
        refreshingMessage.setVisibility(View.GONE);

        // One listener is shared by both adapters, so taps and long presses behave the same in
        // list and queue view.
        OnBusServiceSelectListener busServiceSelectListener = new OnBusServiceSelectListener() {
            @Override
            public void onBusServiceSelect(BusService busService, boolean isBusServiceAndTimingValid) {
                BusArrivalDialog dialog = new BusArrivalDialog(
                        busStop,
                        busService,
                        isBusServiceAndTimingValid && !busStop.isNonStop() ? BusArrivalDialog.MODE_ALL : BusArrivalDialog.MODE_SCHEDULE_AND_ROUTE,
                        new BusArrivalDialog.BusArrivalDialogListener() {
                    @Override
                    public void onBusServiceSelect(BusService busService) {
                        viewModel.navigateToBusService(busService.getServiceNumber());
                    }

                    @Override
                    public void onDismiss() {
                        refreshTimer.reset();
                    }
                });
                dialog.show(getChildFragmentManager(), "busArrivalDialog");
            }

            @Override
            public void onBusServiceLongClick(BusService busService) {
                BusAlertDialog dialog = new BusAlertDialog(busStop, busService);
                dialog.show(getChildFragmentManager(), "busAlertDialog");
            }
        };

        NonOperatingServicesListener expandListener = new NonOperatingServicesListener() {
            @Override
            public void onExpand() {
                // Posting runs the scroll after the current event finishes, so getCount() is read
                // after the expansion. With 12 rows it scrolls to position 11.
                arrivalList.post(() -> arrivalList.smoothScrollToPosition(adapter.getCount() - 1));
            }

            @Override
            public void onCollapse() {
            }
        };

        // Both adapters are built once per view with the same listeners; only the one held in
        // adapter is attached at a time.
        listAdapter = new BusArrivalListAdapter(getContext(), busServiceSelectListener, expandListener);
        queueAdapter = new BusArrivalQueueAdapter(getContext(), busServiceSelectListener, expandListener);

        // Starts in list view; determineView in onResume or setBusStop may swap to the queue
        // adapter based on preferences.
        adapter = listAdapter;
        arrivalList.setAdapter(adapter);
        if (busStop != null) {
            busStopTitle.setText(busStop.getTitle());
            busStopNumber.setText(busStop.getBusStopId());
        } else {
            busStopTitle.setText("");
            busStopNumber.setText("");
        }

        viewButton.setOnClickListener(v -> {
            switchView();
            // The icon shows the view the button would switch to: the queue icon while the list is
            // shown, and the list icon while the queue is shown.
            viewButton.setImageResource(ThemeManager.resolveResourceId(getContext(),
                    adapter == listAdapter ? R.attr.icon_queue : R.attr.icon_list));
        });
        // When the stop already has a saved filter, the button only toggles it on or off;
        // otherwise it opens the selection dialog so a filter can be created.
        filterButton.setOnClickListener(v -> {
            if (Filter.hasFilter(getContext(), busStop.getBusStopId())) {
                adapter.toggleFilter();
                filterButton.setImageResource(ThemeManager.resolveResourceId(
                        getContext(),
                        adapter.isFilterEnabled() ? R.attr.icon_filter_on : R.attr.icon_filter_off));
                // The fragment root is passed as the transition scene, so the note slides in or
                // out within the whole layout.
                setNoteVisibility(getView(), adapter.hasFilteredBusServices());
            } else {
                List<String> selectedBusServices = Filter.getFilter(getContext(), busStop.getBusStopId());
                SelectBusServicesDialog dialog = new SelectBusServicesDialog(
                        busStop.getBusStopId(),
                        selectedBusServices,
                        filteredBusServices -> {
                            // The filter is saved first. Then the adapter is rebuilt with the new
                            // selection, the timer is reset, and the icon and note are updated
                            // from the adapter's new state.
                            Filter.setFilter(getContext(), busStop.getBusStopId(), filteredBusServices);
                            adapter.setBusStop(busStop, filteredBusServices);
                            refreshTimer.reset();
                            filterButton.setImageResource(ThemeManager.resolveResourceId(
                                    getContext(),
                                    adapter.isFilterEnabled() ? R.attr.icon_filter_on : R.attr.icon_filter_off));
                            setNoteVisibility(getView(), adapter.hasFilteredBusServices());
                        });
                dialog.show(getChildFragmentManager(), "selectBusServicesDialog");
            }
        });

        moreButton.setOnClickListener(v -> {
            // A new popup and item list are built on every click, so the labels reflect the
            // current view, filter and bookmark state.
            ListPopupWindow popupMenu = new ListPopupWindow(getContext());
            List<BusArrivalMenuAdapter.PopupMenuItem> menuItems = new ArrayList<>();

            menuItems.add(new BusArrivalMenuAdapter.PopupMenuItem(getString(adapter == listAdapter ?
                    R.string.menu_switch_to_queue_view : R.string.menu_switch_to_list_view), () -> {
                switchView();
                viewButton.setImageResource(ThemeManager.resolveResourceId(getContext(),
                        adapter == listAdapter ? R.attr.icon_queue : R.attr.icon_list));
                popupMenu.dismiss();
            }));
            // The toggle item appears only when the adapter has a filter; it reads "turn off"
            // while any services are filtered out.
            if (adapter.hasFilter()) {
                menuItems.add(new BusArrivalMenuAdapter.PopupMenuItem(getString(adapter.hasFilteredBusServices() ?
                        R.string.menu_turn_off_filter : R.string.menu_turn_on_filter), () -> {
                    adapter.toggleFilter();
                    filterButton.setImageResource(ThemeManager.resolveResourceId(
                            getContext(),
                            adapter.isFilterEnabled() ? R.attr.icon_filter_on : R.attr.icon_filter_off));
                    setNoteVisibility(getView(), adapter.hasFilteredBusServices());
                    popupMenu.dismiss();
                }));
            }
            // The selection item appears whenever the stop is filterable, whether or not a filter
            // has been saved yet.
            if (Filter.isFilterable(getContext(), busStop.getBusStopId())) {
                menuItems.add(new BusArrivalMenuAdapter.PopupMenuItem(getString(R.string.menu_select_bus_services_to_display), () -> {
                    List<String> selectedBusServices = Filter.getFilter(getContext(), busStop.getBusStopId());
                    SelectBusServicesDialog dialog = new SelectBusServicesDialog(
                            busStop.getBusStopId(),
                            selectedBusServices,
                            filteredBusServices -> {
                                Filter.setFilter(getContext(), busStop.getBusStopId(), filteredBusServices);
                                adapter.setBusStop(busStop, filteredBusServices);
                                refreshTimer.reset();
                                filterButton.setImageResource(ThemeManager.resolveResourceId(
                                        getContext(),
                                        adapter.isFilterEnabled() ? R.attr.icon_filter_on : R.attr.icon_filter_off));
                                setNoteVisibility(getView(), adapter.hasFilteredBusServices());
                            });
                    dialog.show(getChildFragmentManager(), "selectBusServicesDialog");
                    popupMenu.dismiss();
                }));
            }
            menuItems.add(new BusArrivalMenuAdapter.PopupMenuItem(getString(Bookmark.hasBookmark(getContext(), busStop.getBusStopId()) ?
                    R.string.title_edit_bookmark : R.string.title_add_bookmark), () -> {
                BookmarkDialog dialog = new BookmarkDialog(busStop.getBusStopId(), () -> {
                    // Each call sets a fresh random string, so the bookmark state carries a
                    // distinct value every time; the observer in onViewCreated then reloads the
                    // stop title.
                    viewModel.setBookmarksState(UUID.randomUUID().toString());
                });
                dialog.show(getChildFragmentManager(), "bookmarkDialog");
                popupMenu.dismiss();
            }));
            menuItems.add(new BusArrivalMenuAdapter.PopupMenuItem(getString(R.string.menu_road_index), () -> {
                RoadIndexDialog dialog = new RoadIndexDialog(busStop);
                dialog.show(getChildFragmentManager(), "roadIndexDialog");
                popupMenu.dismiss();
            }));
            menuItems.add(new BusArrivalMenuAdapter.PopupMenuItem(getString(R.string.menu_street_view), () -> {
                PackageHelper.openStreetView(getActivity(), busStop.getLatitude(), busStop.getLongitude());
                popupMenu.dismiss();
            }));
            menuItems.add(new BusArrivalMenuAdapter.PopupMenuItem(getString(R.string.menu_direction_to_bus_stop), () -> {
                PackageHelper.openDirectionToLocation(getActivity(), busStop.getLatitude(), busStop.getLongitude());
                popupMenu.dismiss();
            }));
            menuItems.add(new BusArrivalMenuAdapter.PopupMenuItem(getString(R.string.action_add_to_journey), () -> {
                // If the stop can join an existing journey, the user picks one; otherwise a new
                // journey is created. Both paths add the stop, mark the journey listing as changed
                // with a random string, and navigate to that journey.
                if (Journey.canAddBusStopToJourney(getContext(), busStop.getBusStopId())) {
                    SelectJourneyDialog dialog = new SelectJourneyDialog(busStop.getBusStopId(), (journeyId) -> {
                        Journey journey = Journey.getJourney(getContext(), journeyId);
                        journey.addBusStop(getContext(), busStop.getBusStopId());
                        viewModel.setJourneyListingViewState(UUID.randomUUID().toString());
                        viewModel.navigateToJourney(journeyId);
                    });
                    dialog.show(getChildFragmentManager(), "selectJourneyDialog");
                    popupMenu.dismiss();
                } else {
                    CreateJourneyDialog dialog = new CreateJourneyDialog((journeyId) -> {
                        Journey journey = Journey.getJourney(getContext(), journeyId);
                        journey.addBusStop(getContext(), busStop.getBusStopId());
                        viewModel.setJourneyListingViewState(UUID.randomUUID().toString());
                        viewModel.navigateToJourney(journeyId);
                    });
                    dialog.show(getChildFragmentManager(), "createJourneyDialog");
                    popupMenu.dismiss();
                }
            }));
            menuItems.add(new BusArrivalMenuAdapter.PopupMenuItem(getString(R.string.menu_legend), () -> {
                LegendDialog dialog = new LegendDialog();
                dialog.show(getChildFragmentManager(), "legendDialog");
                popupMenu.dismiss();
            }));

            popupMenu.setAdapter(new BusArrivalMenuAdapter(getContext(), menuItems));
            popupMenu.setPromptPosition(ListPopupWindow.POSITION_PROMPT_BELOW);
            popupMenu.setDropDownGravity(Gravity.END);
            popupMenu.setAnchorView(moreButton);
            // The width is 250 dp converted to pixels for the device's density.
            popupMenu.setWidth(MetricHelper.dipToPixel(getContext(), 250));
            popupMenu.show();
        });

        refreshLayout.setColorSchemeColors(ThemeManager.getColor(getContext(),
                com.google.android.material.R.attr.colorOnPrimary));
        refreshLayout.setProgressBackgroundColorSchemeColor(ThemeManager.getColor(getContext(),
                androidx.constraintlayout.widget.R.attr.colorPrimary));
        // Swipe-to-refresh goes through refreshTimings, which handles the spinner and pauses the
        // timer.
        refreshLayout.setOnRefreshListener(() -> refreshTimings());

        // Timer-driven reloads pass no callback, so they leave the swipe spinner untouched.
        refreshTimer.onTrigger(() -> fetchBusArrivalInfo(null));
        // Tapping the note toggles the filter the same way the filter button does when a filter
        // exists.
        note.setOnClickListener(v -> {
            adapter.toggleFilter();
            filterButton.setImageResource(ThemeManager.resolveResourceId(
                    getContext(),
                    adapter.isFilterEnabled() ? R.attr.icon_filter_on : R.attr.icon_filter_off));
            setNoteVisibility(getView(), adapter.hasFilteredBusServices());
        });
        view.setOnTouchListener((v, ev) -> {
            if (onTouchListener != null) {
                onTouchListener.run();
            }
            // Returning false leaves the event unconsumed, so child views still receive their
            // touches.
            return false;
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel = AppViewModel.get(requireActivity());
        // LiveData delivers the current value as soon as observation starts. That first delivery
        // only sets the banner and the refreshing message; each later change also triggers a
        // fetch.
        viewModel.getNetworkState().observe(getViewLifecycleOwner(), new Observer<String>() {

            // Kept per observer instance; it becomes false after the first callback.
            private boolean initial = true;

            @Override
            public void onChanged(String networkState) {
                if ("available".equals(networkState)) {
                    networkNotAvailable.setVisibility(View.GONE);
                    refreshingMessage.setVisibility(View.VISIBLE);
                } else {
                    networkNotAvailable.setVisibility(View.VISIBLE);
                    refreshingMessage.setVisibility(View.GONE);
                }
                if (initial) {
                    initial = false;
                } else {
                    fetchBusArrivalInfo(null);
                }
            }
        });
        viewModel.getBookmarksState().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String s) {
                if (busStop != null) {
                    // The stop is reloaded through Bookmark so the title reflects the latest
                    // bookmark data for this id.
                    busStop = Bookmark.fromBusStopId(getContext(), busStop.getBusStopId());
                    busStopTitle.setText(busStop.getTitle());
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        refreshTimer.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshTimer.resume();
        // Runs the load deferred from onCreate or setBusStop now that the views exist. The flag is
        // cleared first, so later resumes do not repeat it.
        if (isRequestForArrivalInfo) {
            isRequestForArrivalInfo = false;
            if (busStop != null) {
                busStopTitle.setText(busStop.getTitle());
                busStopNumber.setText(busStop.getBusStopId());
                // The adapter gets the stop and its saved filter before determineView, because
                // determineView reads hasFilteredBusServices to set the note.
                adapter.setBusStop(busStop, Filter.getFilter(getContext(), busStop.getBusStopId()));
                determineView();
                fetchBusArrivalInfo(null);
            }
        }
    }

    /**
     * Set the bus stop whose arrival timings to be displayed.
     *
     * @param busStop the bus stop.
     */
    public void setBusStop(BusStop busStop) {
        // With a view, this updates the header, adapter, view mode and filter button, then fetches
        // at once. Without a view it only stores the stop and leaves the rest to onResume.
        this.busStop = busStop;
        View view = getView();
        if (view != null) {
            TextView busStopTitle = view.findViewById(R.id.bus_stop_title);
            TextView busStopId = view.findViewById(R.id.bus_stop_id);
            busStopTitle.setText(busStop.getTitle());
            busStopId.setText(busStop.getBusStopId());
            adapter.setBusStop(busStop, Filter.getFilter(getContext(), busStop.getBusStopId()));
            determineView();
            determineFilter();
            fetchBusArrivalInfo(null);
        } else {
            isRequestForArrivalInfo = true;
        }
    }

    /**
     * Trigger a manual refresh for the bus arrival timings.
     */
    public void refreshTimings() {
        // The timer is paused for the manual load. The spinner stays visible for at least
        // Configurations.getRefreshAnimationInterval() milliseconds; any exception is logged
        // rather than rethrown.
        try {
            refreshTimer.pause();
            refreshLayout.setRefreshing(true);
            long startRefresh = System.currentTimeMillis();
            fetchBusArrivalInfo(() -> {
                long takenTime = System.currentTimeMillis() - startRefresh;
                long waitingTime = Configurations.getRefreshAnimationInterval() - takenTime;
                // Example: with an interval of 1000 and a fetch taking 300 ms, the spinner hides
                // after 700 ms. If the fetch takes 1500 ms, max(-500, 0) hides it at once.
                refreshLayout.postDelayed(() -> refreshLayout.setRefreshing(false), Math.max(waitingTime, 0));
                refreshTimer.resume(true);
            });
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    public void setOnTouchListener(Runnable onTouchListener) {
        this.onTouchListener = onTouchListener;
    }

    /**
     * Requests arrival info asynchronously for the current stop id. onFetched runs only after a
     * result arrives, and not at all when busStop is null.
     */
    private void fetchBusArrivalInfo(Runnable onFetched) {
        if (busStop != null) {
            DataMall.asyncGetBusArrivalInfo(
                    getContext(),
                    busStop.getBusStopId(),
                    null,
                    new DataMall.BusArrivalInfoListener() {
                        @Override
                        public void onReady(BusStopArrivalInfo busStopArrivalInfo) {
                            refreshingMessage.setVisibility(View.GONE);
                            // Reads the adapter field when the result arrives, so a view switch
                            // during the request still updates the visible adapter.
                            adapter.updateBusArrivalInfo(busStopArrivalInfo);
                            if (onFetched != null) {
                                onFetched.run();
                            }
                        }
                    });
        }
    }

    private void switchView() {
        // Copies states from the old adapter into the new one before attaching it. It records the
        // choice as the last view, which determineView reads when the preference is "last".
        if (adapter == listAdapter) {
            adapter = queueAdapter;
            queueAdapter.copyStatesFrom(listAdapter);
            Preferences.setLastViewSelection(getContext(), "queue");
        } else {
            adapter = listAdapter;
            listAdapter.copyStatesFrom(queueAdapter);
            Preferences.setLastViewSelection(getContext(), "list");
        }
        arrivalList.setAdapter(adapter);
    }

    private void determineView() {
        // "auto" resolves to queue when the stop has a non-empty saved filter and to list
        // otherwise; "last" uses the stored last choice; any other value is used as is. For
        // example, auto with one saved service gives "queue". Unlike switchView, this does not
        // store a last choice.
        String viewSelection = Preferences.getViewSelection(getContext());
        if ("auto".equals(viewSelection)) {
            List<String> filter = Filter.getFilter(getContext(), busStop.getBusStopId());
            if (filter != null && filter.size() > 0) {
                viewSelection = "queue";
            } else {
                viewSelection = "list";
            }
        } else if ("last".equals(viewSelection)) {
            viewSelection = Preferences.getLastViewSelection(getContext());
        }

        // The adapter is swapped, with states copied, only when the resolved view differs from the
        // attached one; otherwise only the icon and note are refreshed.
        if ("list".equals(viewSelection) && adapter == queueAdapter) {
            adapter = listAdapter;
            listAdapter.copyStatesFrom(queueAdapter);
            arrivalList.setAdapter(adapter);
            viewButton.setImageResource(ThemeManager.resolveResourceId(getContext(),
                    adapter == listAdapter ? R.attr.icon_queue : R.attr.icon_list));
            View view = getView();
            // Sets the note's visibility directly, without the slide that setNoteVisibility plays.
            view.findViewById(R.id.note).setVisibility(adapter.hasFilteredBusServices() ? View.VISIBLE : View.GONE);
            return;
        } else if ("queue".equals(viewSelection) && adapter == listAdapter) {
            adapter = queueAdapter;
            queueAdapter.copyStatesFrom(listAdapter);
            arrivalList.setAdapter(adapter);
        }
        viewButton.setImageResource(ThemeManager.resolveResourceId(getContext(),
                adapter == listAdapter ? R.attr.icon_queue : R.attr.icon_list));
        View view = getView();
        view.findViewById(R.id.note).setVisibility(adapter.hasFilteredBusServices() ? View.VISIBLE : View.GONE);
    }

    private void determineFilter() {
        // The button is shown only for filterable stops. Its icon reads "on" only when the adapter
        // both has a filter and has it enabled.
        if (Filter.isFilterable(getContext(), busStop.getBusStopId())) {
            filterButton.setImageResource(ThemeManager.resolveResourceId(
                    getContext(),
                    adapter.hasFilter() && adapter.isFilterEnabled() ? R.attr.icon_filter_on : R.attr.icon_filter_off));
            filterButton.setVisibility(View.VISIBLE);
        } else {
            filterButton.setVisibility(View.GONE);
        }
    }

    private void setNoteVisibility(View parentView, boolean onOrOff) {
        View noteView = parentView.findViewById(R.id.note);
        Slide slide = new Slide(Gravity.BOTTOM);
        slide.setDuration(600);
        slide.addTarget(noteView);
        // beginDelayedTransition must come before the visibility change so the 600 ms bottom slide
        // captures both states. parentView must be a ViewGroup for the cast.
        TransitionManager.beginDelayedTransition((ViewGroup) parentView, slide);
        noteView.setVisibility(onOrOff ? View.VISIBLE : View.GONE);
    }
}
