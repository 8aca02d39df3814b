/*
 * Shows the journey status as text. Either a panel gives the distance and stop count to the
 * destination, or a single message explains a state such as no destination, arrived, off route or
 * location services off. The stops-and-distance observer fills the panel's text views. The
 * track-state observer chooses which of panel and message is visible through setView. Both are
 * hidden in onCreateView until a state arrives, and onResume reapplies the current state.
 */
package com.lorvavex.mybuskaki.ui.track.trackdetails;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.ThemeManager;
import com.lorvavex.mybuskaki.track.JourneyTrackerModel;
import com.lorvavex.mybuskaki.util.LocationHelper;
import com.lorvavex.mybuskaki.util.PackageHelper;
import com.lorvavex.mybuskaki.viewmodel.AppViewModel;

public class TrackOverviewFragment extends Fragment {
    private View statisticsPanel;
    private TextView distanceAway;
    private TextView stopsAway;
    private TextView stopsAwayLabel;
    private TextView messageView;
    private AppViewModel viewModel;

    public static TrackOverviewFragment newInstance() {
        final Bundle args = new Bundle();
        TrackOverviewFragment fragment = new TrackOverviewFragment();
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
        // A null value clears all three fields so an old count or distance does not stay on
        // screen.
        this.viewModel.getTrackStopsAndDistanceToDestination().observe(getViewLifecycleOwner(), stopsAndDistanceToDestination -> {
            if (stopsAndDistanceToDestination != null) {
                // updates the views
                this.distanceAway.setText(String.format(getString(R.string.msg_about_n_away), LocationHelper.displayDistance(stopsAndDistanceToDestination.distance)));
                this.stopsAway.setText(String.valueOf(stopsAndDistanceToDestination.stops));
                // The plural label appears only for more than one stop, so both 0 and 1 use the
                // singular.
                this.stopsAwayLabel.setText(this.getString(stopsAndDistanceToDestination.stops > 1 ? R.string.msg_stops_away: R.string.msg_stop_away));
            } else {
                this.distanceAway.setText("");
                this.stopsAway.setText("");
                this.stopsAwayLabel.setText("");
            }
        });

        this.viewModel.getTrackState().observe(getViewLifecycleOwner(), this::setView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // setView switches on an unboxed Integer, so a null state must not reach it from here.
        if (this.viewModel.getTrackState() != null && this.viewModel.getTrackState().getValue() != null) {
            setView(this.viewModel.getTrackState().getValue());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_track_details_overview, container, false);

        this.statisticsPanel = view.findViewById(R.id.panel_tracking);
        this.stopsAway = view.findViewById(R.id.stops_away);
        this.stopsAwayLabel = view.findViewById(R.id.stops_away_label);
        this.distanceAway = view.findViewById(R.id.distance_away);
        this.messageView = view.findViewById(R.id.message);

        // Neither panel nor message shows until the first track state is applied.
        this.statisticsPanel.setVisibility(View.GONE);
        this.messageView.setVisibility(View.GONE);

        return view;
    }

    /**
     * Each branch sets both visibilities, so the result depends only on the current state and not
     * on the previous one. The message branches reset colour, background and clickability because
     * the location-services branch makes the message look and act like a button.
     */
    private void setView(Integer state) {
        switch (state) {
            // Being off route while no destination is set shows the same destination prompt as
            // plain pending destination.
            case JourneyTrackerModel.TRACK_STATE_PENDING_DESTINATION_AND_TOO_FAR_FROM_ROUTE:
            case JourneyTrackerModel.TRACK_STATE_PENDING_DESTINATION: {
                final String none = getString(R.string.msg_set_destination);
                this.messageView.setText(none);
                this.messageView.setTextColor(ThemeManager.getColor(getContext(), android.R.attr.textColorPrimary));
                this.messageView.setBackgroundResource(0);
                this.messageView.setClickable(false);

                this.statisticsPanel.setVisibility(View.GONE);
                this.messageView.setVisibility(View.VISIBLE);
            }
            break;

            case JourneyTrackerModel.TRACK_STATE_TRACKING: {
                this.statisticsPanel.setVisibility(View.VISIBLE);
                this.messageView.setVisibility(View.GONE);
            }
            break;

            case JourneyTrackerModel.TRACK_STATE_ARRIVED: {
                String msgArrived = getString(R.string.msg_destination_arrived);

                // updates the views
                this.messageView.setText(msgArrived);
                this.messageView.setTextColor(ThemeManager.getColor(getContext(), android.R.attr.textColorPrimary));
                this.messageView.setBackgroundResource(0);
                this.messageView.setClickable(false);
                this.statisticsPanel.setVisibility(View.GONE);
                this.messageView.setVisibility(View.VISIBLE);
            }
            break;

            case JourneyTrackerModel.TRACK_STATE_TOO_FAR_FROM_ROUTE: {
                String msgOutOfRange = getString(R.string.msg_out_of_range_advice);

                this.messageView.setText(msgOutOfRange);
                this.messageView.setTextColor(ThemeManager.getColor(getContext(),android.R.attr.textColorPrimary));
                this.messageView.setBackgroundResource(0);
                this.messageView.setClickable(false);

                this.statisticsPanel.setVisibility(View.GONE);
                this.messageView.setVisibility(View.VISIBLE);
            }
            break;

            case JourneyTrackerModel.TRACK_STATE_NO_LOCATION_SERVICES_AVAILABLE: {
                final String locationOffMessage = getString(R.string.msg_location_services_activate);
                this.messageView.setText(locationOffMessage);
                this.messageView.setTextColor(ThemeManager.getColor(getContext(), android.R.attr.colorPrimary));
                // The selectable background and listener turn the message into a tap target that
                // opens the system location settings.
                this.messageView.setBackgroundResource(ThemeManager.resolveResourceId(getContext(), android.R.attr.selectableItemBackground));
                this.messageView.setVisibility(View.VISIBLE);
                this.messageView.setClickable(true);
                this.messageView.setOnClickListener(v -> PackageHelper.openLocationSourceSettings(getContext()));

                this.statisticsPanel.setVisibility(View.GONE);
                this.messageView.setVisibility(View.VISIBLE);
            }
            break;

            // Any state not listed above hides both views.
            default: {
                this.statisticsPanel.setVisibility(View.GONE);
                this.messageView.setVisibility(View.GONE);
            }
            break;
        }
    }
}
