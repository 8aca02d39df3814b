/*
 * Shows one journey's bus stops with their arrival timings, and offers a popup menu to rename the
 * journey, set its schedule, add a stop, toggle the sort order and delete it. The journey is
 * loaded from the "journeyId" argument in onCreate and loaded again each time the view model's
 * journey id is observed. Each load goes through setView, which builds a new
 * JourneyBusStopsAdapter, or sets needSetView when there is no view yet so that onResume does it
 * later. A RefreshTimer drives quiet periodic adapter refreshes. Swipe, button and menu refreshes
 * pause the timer, show the spinner and resume the timer from the adapter's completion callback.
 */
package com.lorvavex.mybuskaki.ui.journey.journeydetails;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.Configurations;
import com.lorvavex.mybuskaki.domain.Journey;
import com.lorvavex.mybuskaki.domain.Preferences;
import com.lorvavex.mybuskaki.domain.ThemeManager;
import com.lorvavex.mybuskaki.ui.arrival.BusArrivalMenuAdapter;
import com.lorvavex.mybuskaki.ui.arrival.BusArrivalMenuAdapter.PopupMenuItem;
import com.lorvavex.mybuskaki.ui.dialogs.ConfirmationDialog;
import com.lorvavex.mybuskaki.ui.dialogs.JourneyScheduleDialog;
import com.lorvavex.mybuskaki.ui.dialogs.RenameJourneyDialog;
import com.lorvavex.mybuskaki.ui.dialogs.SelectBusStopDialog;
import com.lorvavex.mybuskaki.ui.views.ListView;
import com.lorvavex.mybuskaki.ui.views.StartupScreenSetterView;
import com.lorvavex.mybuskaki.util.LocationHelper;
import com.lorvavex.mybuskaki.util.MetricHelper;
import com.lorvavex.mybuskaki.util.RefreshTimer;
import com.lorvavex.mybuskaki.util.SnackbarHelper;
import com.lorvavex.mybuskaki.viewmodel.AppViewModel;

import java.util.ArrayList;
import java.util.List;

public class JourneyDetailsFragment extends Fragment {

    /**
     * Assigned only in onViewCreated, so the click handlers set up in onCreateView read it when
     * clicked rather than when registered.
     */
    private AppViewModel viewModel;

    /**
     * Stays null when there is no argument or the lookup finds nothing; setView then leaves the
     * header and list untouched.
     */
    private Journey journey;

    private JourneyBusStopsAdapter adapter;

    private StartupScreenSetterView homeScreen;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Set when setView is called without a view; onResume consumes it.
     */
    private boolean needSetView;
    /**
     * Set by every setView call, so the next onResume resets the timer instead of resuming it.
     */
    private boolean needRefresh;

    private RefreshTimer refreshTimer;

    private View networkNotAvailable;
    private View refreshingMessage;
    private View selectBusStopMessage;

    public JourneyDetailsFragment() {
    }

    /**
     * The id is stored under "journeyId", the key onCreate reads back from the arguments.
     */
    public static JourneyDetailsFragment newInstance(String journeyId) {
        JourneyDetailsFragment instance = new JourneyDetailsFragment();

        Bundle args = new Bundle();
        args.putString("journeyId", journeyId);

        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The refresh interval is read from preferences here, once per fragment instance.
        refreshTimer = new RefreshTimer(
                Preferences.getArrivalTimingRefreshInterval(getContext()));

        String journeyId = null;

        Bundle args = getArguments();

        if (args != null) {
            journeyId = args.getString("journeyId");
        }

        // Without an id the journey stays null until the view model's journey id observer supplies
        // one.
        if (journeyId != null) {
            journey = Journey.getJourney(getContext(), journeyId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_journey_details, container, false);

        TextView leftAction = view.findViewById(R.id.left_action);
        leftAction.setText("< " + getString(R.string.label_journeys));

        leftAction.setOnClickListener(v -> viewModel.navigateToJourneyListing());

        TextView title = view.findViewById(R.id.title);
        TextView schedule = view.findViewById(R.id.schedule);

        networkNotAvailable = view.findViewById(R.id.network_not_available);
        refreshingMessage = view.findViewById(R.id.refreshing_message);
        selectBusStopMessage = view.findViewById(R.id.select_bus_stop_message);

        // All three start hidden; the network observer and showOrHideSelectBusStopMessage later
        // decide whether each is shown.
        networkNotAvailable.setVisibility(View.GONE);
        refreshingMessage.setVisibility(View.GONE);
        selectBusStopMessage.setVisibility(View.GONE);

        ImageView moreButton = view.findViewById(R.id.more_button);

        // The menu is rebuilt on every tap, so the sort label and the presence of the location
        // entry reflect the current state.
        moreButton.setOnClickListener(v -> {
            ListPopupWindow popup = new ListPopupWindow(getContext());

            List<PopupMenuItem> items = new ArrayList<>();

            items.add(new PopupMenuItem(getString(R.string.menu_rename_journey), () -> {
                // This callback changes only the displayed title and asks the listing to reload;
                // it makes no Journey call itself.
                new RenameJourneyDialog(journey, newName -> {
                    title.setText(newName);

                    viewModel.refreshJourneyListing();
                }).show(getChildFragmentManager(), "createJourneyDialog");

                popup.dismiss();
            }));

            items.add(new PopupMenuItem(getString(R.string.menu_define_schedule), () -> {
                // The dialog starts from the current schedule; the result is saved first, and only
                // then is the description re-read for display.
                new JourneyScheduleDialog(journey.getSchedule(), (newSchedule) -> {
                    journey.setSchedule(getContext(), newSchedule);

                    // refresh the schedule text
                    schedule.setText(journey.getScheduleDescription(getContext()));

                    viewModel.refreshJourneyListing();
                }).show(getChildFragmentManager(), "journeyScheduleDialog");

                popup.dismiss();
            }));

            items.add(new PopupMenuItem(getString(R.string.menu_add_bus_stop), () -> {
                new SelectBusStopDialog(busStop -> {
                    // A stop already in the journey is not added again; the user gets a snackbar
                    // instead.
                    if (!journey.containsBusStop(busStop.getBusStopId())) {
                        journey.addBusStop(getContext(), busStop.getBusStopId());

                        // Uses the full refresh, so the spinner shows and the timer restarts after
                        // the new stop's timings load.
                        this.refreshTimings();
                    } else {
                        SnackbarHelper.show(getActivity(),
                                R.string.msg_bus_stop_already_added_to_journey);
                    }
                }).show(getChildFragmentManager(), "selectBusStopDialog");

                popup.dismiss();
            }));

            // The sort entry is offered only when location tracking is enabled in preferences and
            // the location service is available.
            if (Preferences.isLocationTrackingEnabled(getContext()) &&
                    LocationHelper.isLocationServiceAvailable(getContext())) {
                // The label names the criterion to switch to: when the current value is "location"
                // it offers sorting by name, and any other value, null included, offers sorting by
                // location.
                items.add(new PopupMenuItem(getString(
                        "location".equals(journey.getSortCriteria()) ?
                                R.string.menu_sort_by_bus_stop_name :
                                R.string.menu_sort_by_bus_stop_location), () -> {

                    // Toggles the criterion: "location" becomes "name", and every other value
                    // becomes "location".
                    journey.setSortCriteria(getContext(),
                            "location".equals(journey.getSortCriteria()) ?
                                    "name" :
                                    "location");

                    this.refreshTimings();

                    popup.dismiss();
                }));
            }

            items.add(new PopupMenuItem(getString(R.string.menu_delete_journey), () -> {
                new ConfirmationDialog(getString(R.string.msg_confirmation_delete_journey), () -> {
                    // The deletion is saved before navigating away, and the listing reloads
                    // afterwards so the deleted journey no longer appears.
                    Journey.deleteJourney(getContext(), journey.getId());

                    // delete and navigate to the journey list
                    viewModel.hideJourneyAndNavigateToJourneyListing();
                    viewModel.refreshJourneyListing();
                }).show(getChildFragmentManager(), "confirmationDialog");

                popup.dismiss();
            }));

            popup.setAdapter(
                    new BusArrivalMenuAdapter(getContext(), items));
            popup.setPromptPosition(ListPopupWindow.POSITION_PROMPT_BELOW);
            popup.setDropDownGravity(Gravity.END);
            popup.setAnchorView(moreButton);
            // 250 dp is converted to pixels for the current screen density.
            popup.setWidth(MetricHelper.dipToPixel(getContext(), 250));
            popup.show();
        });

        homeScreen = view.findViewById(R.id.home_screen);

        refreshLayout = view.findViewById(R.id.arrival_list_refresh);
        refreshLayout.setColorSchemeColors(
                ThemeManager.getColor(getContext(),
                        com.google.android.material.R.attr.colorOnPrimary));
        refreshLayout.setProgressBackgroundColorSchemeColor(
                ThemeManager.getColor(getContext(),
                        androidx.constraintlayout.widget.R.attr.colorPrimary));
        // A swipe runs the same path as the refresh button.
        refreshLayout.setOnRefreshListener(this::refreshTimings);

        ImageView refreshButton = view.findViewById(R.id.refresh_button);
        refreshButton.setOnClickListener(v -> this.refreshTimings());

        // Timer ticks refresh with no callback and false, unlike refreshTimings, which passes
        // true; the null check covers ticks that arrive before setView has created an adapter.
        refreshTimer.onTrigger(() -> {
            if (adapter != null) {
                adapter.refresh(null, false);
            }
        });

        // The view exists here, so needSetView is not set, but the journey may still be null if it
        // was not found in onCreate.
        setView(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewModel = AppViewModel.get(requireActivity());

        // LiveData delivers its current value when observation starts, so this can replace the
        // journey loaded in onCreate straight away; setView then rebuilds the adapter.
        viewModel.getJourneyId().observe(getViewLifecycleOwner(),
                (value) -> {
                    journey = Journey.getJourney(getContext(), value);

                    setView(getView());
                });

        viewModel.getNetworkState().observe(getViewLifecycleOwner(), new Observer<String>() {

            // to check if it's the initial observation or subsequent changes
            private boolean initial = true;

            // Any value other than "available", null included, shows the banner. The first call
            // only updates the banner, and later changes also trigger a quiet refresh.
            @Override
            public void onChanged(String value) {
                if ("available".equals(value)) {
                    networkNotAvailable.setVisibility(View.GONE);
                } else {
                    networkNotAvailable.setVisibility(View.VISIBLE);
                }

                // don't attempt to refresh during initial observation
                if (initial) {
                    initial = false;
                } else if (adapter != null) {
                    adapter.refresh(null, false);
                }
            }
        });

        // Every home-screen change re-checks this fragment's startup-screen option.
        viewModel.getHomeScreen().observe(getViewLifecycleOwner(),
                value -> homeScreen.showIfNotHomeScreen());

        homeScreen.setScreen("relevant_journey",
                getString(R.string.msg_show_matched_journey_on_startup), viewModel);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the periodic refreshes while the fragment is not in the foreground.
        refreshTimer.pause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // apply a view update that was deferred while no view existed
        if (needSetView) {
            setView(getView());

            needSetView = false;
        }

        // A pending view change restarts the timer from zero, so the rebuilt adapter gets a full
        // interval before its first automatic refresh.
        if (needRefresh) {
            needRefresh = false;

            // start a fresh timer
            refreshTimer.reset();
        } else {
            // resume if it was paused
            refreshTimer.resume();
        }

        // This local shadows the homeScreen field with the same view, looked up again.
        StartupScreenSetterView homeScreen = getView().findViewById(R.id.home_screen);
        homeScreen.check();
    }

    /**
     * Assumes setView has created the adapter; called from the swipe, the refresh button and the
     * add-stop and sort menu entries.
     */
    private void refreshTimings() {
        // pause the refresh timer
        refreshTimer.pause();

        refreshLayout.setRefreshing(true);

        long start = System.currentTimeMillis();

        adapter.refresh(() -> {
            // Keeps the spinner up for at least the configured animation interval. For example, if
            // the refresh took 300 ms and the interval were 1000 ms, the spinner would hide 700 ms
            // later; a refresh longer than the interval gives a negative delay, which is clamped
            // to 0.
            long delay = start - System.currentTimeMillis() +
                    Configurations.getRefreshAnimationInterval();

            refreshLayout.postDelayed(() -> refreshLayout.setRefreshing(false),
                    Math.max(delay, 0));

            // restart the refresh timer
            refreshTimer.resume(true);
        }, true);
    }

    /**
     * With a null view, only the flags are set. With a view and a journey, the header and list are
     * rebuilt. With a view and no journey, nothing visible changes.
     */
    private void setView(View view) {
        if (view != null) {
            if (journey != null) {
                TextView title = view.findViewById(R.id.title);
                title.setText(journey.getName());

                TextView schedule = view.findViewById(R.id.schedule);
                schedule.setText(journey.getScheduleDescription(getContext()));

                ListView listView = view.findViewById(R.id.bus_stops);

                // Each call replaces the previous adapter. The listener sends the adapter's stop
                // removals, service taps and refresh events back to this fragment.
                adapter = new JourneyBusStopsAdapter(JourneyDetailsFragment.this, journey,
                        new JourneyDetailsListener() {

                    @Override
                    public void onBusStopRemoved() {
                        showOrHideSelectBusStopMessage();
                    }

                    @Override
                    public void onBusServiceSelected(String busServiceNo) {
                        viewModel.navigateToBusService(busServiceNo);
                    }

                    @Override
                    public void onRefreshArrivalTimings() {
                        // The adapter refreshed on its own, so the timer restarts to keep a full
                        // interval before the next automatic refresh.
                        refreshTimer.reset();
                    }
                });

                listView.setAdapter(adapter);

                showOrHideSelectBusStopMessage();
            }
        } else {
            needSetView = true;
        }

        // signals that it needs to do a refresh during onResume
        needRefresh = true;
    }

    private void showOrHideSelectBusStopMessage() {
        // Shown only when the journey exists and has no bus stops; with a null journey it stays
        // hidden.
        boolean show = journey != null && journey.getBusStops(getContext()).size() == 0;

        if (show) {
            selectBusStopMessage.setVisibility(View.VISIBLE);

            // The click listener is set again each time the message is shown. The list is empty at
            // this point, so the duplicate check of the menu path is not repeated. The refresh
            // goes straight to the adapter, with no spinner and no timer pause.
            selectBusStopMessage.setOnClickListener(v -> new SelectBusStopDialog(busStop -> {
                journey.addBusStop(getContext(), busStop.getBusStopId());

                // refresh the arrival list of the newly added bus stop
                adapter.refresh(null, true);

                selectBusStopMessage.setVisibility(View.GONE);
            }).show(getChildFragmentManager(), "selectBusStopDialog"));
        } else {
            selectBusStopMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Implemented inline in setView and passed to JourneyBusStopsAdapter so that it can report
     * back to this fragment.
     */
    public interface JourneyDetailsListener {
        void onBusStopRemoved();

        void onBusServiceSelected(String busServiceNo);

        void onRefreshArrivalTimings();
    }

}
