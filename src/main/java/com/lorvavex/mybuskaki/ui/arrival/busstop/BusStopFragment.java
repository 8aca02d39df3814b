/*
 * Shows one bus stop and its arrival timings, which are held in a child BusArrivalTimingsFragment.
 * The "isOpposite" argument picks between two modes: normal mode and opposite-stop mode. The
 * fragment observes the shared AppViewModel for a stop id, using the opposite-stop id in opposite
 * mode. It looks the stop up through DataMall and passes the bookmark-resolved stop to the child.
 * If the view does not exist yet, a pending flag makes onResume replay the request. The header
 * actions navigate through the view model. Each resume records the shown stop as the last visited
 * one.
 */
package com.lorvavex.mybuskaki.ui.arrival.busstop;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.Bookmark;
import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.domain.Preferences;
import com.lorvavex.mybuskaki.domain.RecentBusStop;
import com.lorvavex.mybuskaki.ui.arrival.BusArrivalTimingsFragment;
import com.lorvavex.mybuskaki.ui.views.StartupScreenSetterView;
import com.lorvavex.mybuskaki.viewmodel.AppViewModel;

public class BusStopFragment extends Fragment {

    private TextView rightAction;
    private boolean isOpposite;

    private boolean isRequestForArrivalInfo;
    private BusStop busStop;
    private boolean isOppositeExists;
    private StartupScreenSetterView homeScreen;

    private AppViewModel viewModel;

    /**
     * The mode is stored in the arguments bundle so that it survives fragment recreation; onCreate
     * reads it back from there.
     */
    public static BusStopFragment newInstance(boolean isOpposite) {
        BusStopFragment busStopFragment = new BusStopFragment();
        Bundle args = new Bundle();
        args.putBoolean("isOpposite", isOpposite);
        busStopFragment.setArguments(args);
        return busStopFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isOpposite = getArguments().getBoolean("isOpposite");
        }

        Bundle args = new Bundle();

        // On recreation the child fragment manager restores the timings fragment by itself, so
        // adding it again would stack a second one in the container.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.bus_arrival_timings, BusArrivalTimingsFragment.class, args)
                    .commit();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_arrival_bus_stop, container, false);

        TextView leftAction = root.findViewById(R.id.left_action);
        rightAction = root.findViewById(R.id.right_action);
        ImageView refreshButton = root.findViewById(R.id.refresh_button);
        homeScreen = root.findViewById(R.id.home_screen);

        // onCreate has already set isOpposite. In opposite mode only a back action is shown, and
        // it returns to the normal stop view.
        if (isOpposite) {
            leftAction.setText("< " + getString(R.string.label_opp_bus_stop));
            rightAction.setVisibility(View.GONE);
            homeScreen.setVisibility(View.GONE);

            leftAction.setOnClickListener(view -> {
                viewModel.navigateToBusStop();
            });
        } else {
            leftAction.setText("< " + getString(R.string.label_search));
            rightAction.setText(getString(R.string.label_opp_bus_stop) + " >");
            // isOppositeExists may be stale here; the observer registered in onViewCreated
            // corrects the visibility through setExistsOppositeBusStop.
            rightAction.setVisibility(isOppositeExists ? View.VISIBLE : View.GONE);

            leftAction.setOnClickListener(view -> {
                viewModel.navigateToBusStopListing();
            });

            rightAction.setOnClickListener(view -> {
                viewModel.navigateToOppositeBusStop();
            });
        }

        refreshButton.setOnClickListener(view -> {
            getBusArrivalTimingsFragment().refreshTimings();
        });

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The click listeners set in onCreateView read this field, but they only run on a click,
        // after this assignment.
        viewModel = AppViewModel.get(requireActivity());

        if (isOpposite) {
            viewModel.getOppositeBusStopId().observe(getViewLifecycleOwner(), busStopId -> {
                // A null id is ignored, so the stop already on screen stays shown.
                if (busStopId != null) {
                    setBusStop(DataMall.getBusStop(getContext(), busStopId));
                }
            });
        } else {
            viewModel.getBusStopId().observe(getViewLifecycleOwner(), busStopId -> {
                if (busStopId != null) {
                    setBusStop(DataMall.getBusStop(getContext(), busStopId));
                }
            });

            viewModel.getOppositeBusStopViewVisible()
                    .observe(getViewLifecycleOwner(), visible -> this.setExistsOppositeBusStop(visible));
        }

        if (!isOpposite) {
            viewModel.getHomeScreen().observe(getViewLifecycleOwner(), screen -> {
                homeScreen.showIfNotHomeScreen();
            });

            homeScreen.setScreen("nearest_stop", getString(R.string.msg_show_nearest_stop_on_startup), viewModel);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // This replays a setBusStop call that arrived before the view existed. The flag is cleared
        // first so the call is replayed only once.
        if (isRequestForArrivalInfo) {
            isRequestForArrivalInfo = false;
            if (busStop != null) {
                setBusStop(busStop);
            }
        }

        StartupScreenSetterView homeScreen = getView().findViewById(R.id.home_screen);
        // When location tracking is off, the startup-screen setter is hidden whatever
        // onViewCreated configured.
        if (Preferences.isLocationTrackingEnabled(getContext())) {
            homeScreen.check();
        } else {
            homeScreen.setVisibility(View.GONE);
        }

        // The stop is recorded as recently visited on every resume, not only when a stop is first
        // set.
        if (busStop != null) {
            RecentBusStop.setLastVisitedBusStop(getContext(), busStop.getBusStopId());
            viewModel.setRecentBusStopId(busStop.getBusStopId());
        }
    }

    public void setBusStop(BusStop busStopToShow) {
        // The stop is re-read by its id through Bookmark.fromBusStopId instead of being kept as
        // passed in. isOppositeExists is cleared until the view model's observer reports again.
        busStop = Bookmark.fromBusStopId(getContext(), busStopToShow.getBusStopId());
        isOppositeExists = false;

        // getView() is null before onCreateView returns, and in that case the child fragment's
        // view is not ready either.
        if (getView() != null) {
            getBusArrivalTimingsFragment().setBusStop(busStop);
        } else {
            // Postpone to update bus arrival information until view is created.
            isRequestForArrivalInfo = true;
        }
    }

    public void setExistsOppositeBusStop(boolean exists) {
        isOppositeExists = exists;

        // Opposite mode never shows the right action, so only the stored flag changes in that
        // mode.
        if (!isOpposite) {
            View view = getView();
            if (view != null) {
                view.findViewById(R.id.right_action).setVisibility(exists ? View.VISIBLE : View.GONE);
            }
        }
    }

    private BusArrivalTimingsFragment getBusArrivalTimingsFragment() {
        // This returns the child that onCreate added, or restored, under the bus_arrival_timings
        // container.
        return (BusArrivalTimingsFragment) getChildFragmentManager().findFragmentById(R.id.bus_arrival_timings);
    }
}
