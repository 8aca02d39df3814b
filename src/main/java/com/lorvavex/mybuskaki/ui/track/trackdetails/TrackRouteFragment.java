/*
 * Shows the tracked route as a list through TrackRouteListAdapter and sends the tracking results
 * back to the shared view model. New track info loads the adapter, publishes its track state and
 * records the journey in history when a destination is set. Location updates make the adapter
 * recompute progress, publish stops, distance and state, then auto-scroll to the current stop
 * unless the list was scrolled in the last 5 seconds. Tapping a stop makes it the destination,
 * saves history and starts monitoring. The adapter is built in onCreateView and receives the view
 * model in onViewCreated.
 */
package com.lorvavex.mybuskaki.ui.track.trackdetails;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.track.JourneyTrackerClient;
import com.lorvavex.mybuskaki.track.JourneyTrackerHistory;
import com.lorvavex.mybuskaki.track.JourneyTrackerModel;
import com.lorvavex.mybuskaki.util.Logger;
import com.lorvavex.mybuskaki.viewmodel.AppViewModel;

import java.util.UUID;

public class TrackRouteFragment extends Fragment {
    private ListView listView;
    private TrackRouteListAdapter adapter;
    /**
     * Wall-clock ms of the last user interaction with the list; auto-scroll waits 5000 ms after
     * it.
     */
    private long routeLastScrolled;
    private AppViewModel viewModel;

    public static TrackRouteFragment newInstance() {
        final Bundle args = new Bundle();
        TrackRouteFragment fragment = new TrackRouteFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.viewModel = AppViewModel.get(requireActivity());
        this.viewModel.getLocationServiceState().observe(getViewLifecycleOwner(), locationServiceOn -> {
            // Only the switch-off is handled here; after services return, the next location update
            // sets the state again from the adapter.
            if (!locationServiceOn)
                this.viewModel.setTrackState(JourneyTrackerModel.TRACK_STATE_NO_LOCATION_SERVICES_AVAILABLE);
        });

        this.viewModel.getTrackInfo().observe(getViewLifecycleOwner(), trackerInfo -> {
            this.adapter.setJourneyTrackerInfo(trackerInfo);
            this.viewModel.setTrackState(this.adapter.getTrackState());

            // Only journeys with a destination are added to history.
            if (trackerInfo.getDestinationBusStopId() != null)
                JourneyTrackerHistory.add(this.getContext(), trackerInfo);

            // The 200 ms delay lets the list lay out the new rows before the visible positions are
            // read.
            this.listView.postDelayed(this::scrollToCurrentBusStop, 200);
        });

        this.viewModel.getLocation().observe(getViewLifecycleOwner(), location -> {
            // The adapter works out position-based progress before its results are published to
            // the view model.
            this.adapter.update(location);
            this.viewModel.setTrackStopsAndDistanceToDestination(this.adapter.getStopsAndDistanceToDestination());
            this.viewModel.setTrackState(this.adapter.getTrackState());

            //
            // Automatically update the route display scrolling position
            //
            if (System.currentTimeMillis() - this.routeLastScrolled > 5 * 1000) {
                this.scrollToCurrentBusStop();
            }
        });

        // The adapter already exists because onCreateView runs before onViewCreated.
        this.adapter.setViewModel(this.viewModel);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_track_details_route, container, false);

        this.listView = view.findViewById(R.id.route);

        this.adapter = new TrackRouteListAdapter(this.getActivity(), busStop -> {
            //
            // User has selected a new destination
            //
            this.viewModel.setTrackState(this.adapter.getTrackState());
            this.viewModel.setTrackDestination(busStop.getBusStopId());
            this.viewModel.setTrackStopsAndDistanceToDestination(this.adapter.getStopsAndDistanceToDestination());
            // A fresh random string always differs from the last value, so observers of the
            // history view state are notified even when the same stop is picked again.
            this.viewModel.setJourneyTrackingHistoryViewState(UUID.randomUUID().toString());

            Logger.debug("#: saving trackinfo to history: dest: %s", this.adapter.getJourneyTrackerInfo().getDestinationBusStopId());
            JourneyTrackerHistory.add(this.getContext(), this.adapter.getJourneyTrackerInfo());
            // Monitoring starts only when fetchTrackerInfo returns non-null info, and it monitors
            // the adapter's info rather than the fetched one.
            JourneyTrackerClient.fetchTrackerInfo(this.getContext(), trackerInfo -> {
                if (trackerInfo != null) {
                    JourneyTrackerClient.monitor(this.getContext(), this.adapter.getJourneyTrackerInfo());
                }
            });

            // A selection counts as interaction, holding off auto-scroll for 5 seconds.
            this.routeLastScrolled = System.currentTimeMillis();
        });

        this.listView.setAdapter(this.adapter);
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change of scroll state restarts the 5-second wait before auto-scroll.
                TrackRouteFragment.this.routeLastScrolled = System.currentTimeMillis();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        this.routeLastScrolled = 0;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.adapter.reset();
    }

    /**
     * Scrolls only when the current stop is at or past a visible edge, aiming half a screen beyond
     * it so it lands near the middle. With rows 10–19 visible (half = 5), stop 25 targets row 30,
     * clamped to the last row. Stop 4 targets -1, which becomes 0.
     */
    private void scrollToCurrentBusStop() {
        final int firstVisiblePosition = this.listView.getFirstVisiblePosition();
        final int lastVisiblePosition = this.listView.getLastVisiblePosition();
        final int halfVisibleRowCount = (lastVisiblePosition - firstVisiblePosition + 1) / 2;
        final int currentStopAt = this.adapter.getPositionForCurrentBusStop();

        // A stop on the first or last visible row also triggers a scroll.
        if (currentStopAt <= firstVisiblePosition || currentStopAt >= lastVisiblePosition) {
            int scrollPosition;
            if (currentStopAt <= firstVisiblePosition) {
                scrollPosition = currentStopAt - halfVisibleRowCount;
                if (scrollPosition < 0) scrollPosition = 0;
            } else {
                scrollPosition = currentStopAt + halfVisibleRowCount;
                if (scrollPosition >= this.adapter.getCount()) scrollPosition = this.adapter.getCount() - 1;
            }

            this.listView.smoothScrollToPosition(scrollPosition);
        }
    }
}
