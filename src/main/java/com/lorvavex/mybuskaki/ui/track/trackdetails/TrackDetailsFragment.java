package com.lorvavex.mybuskaki.ui.track.trackdetails;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lorvavex.mybuskaki.MainActivity;
import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.BusService;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.track.JourneyTrackerClient;
import com.lorvavex.mybuskaki.track.JourneyTrackerInfo;
import com.lorvavex.mybuskaki.track.JourneyTrackerModel;
import com.lorvavex.mybuskaki.ui.dialogs.ConfirmationDialog;
import com.lorvavex.mybuskaki.ui.views.BusPlateView;
import com.lorvavex.mybuskaki.util.Logger;
import com.lorvavex.mybuskaki.util.NotificationHelper;
import com.lorvavex.mybuskaki.util.PowerHelper;
import com.lorvavex.mybuskaki.util.SnackbarHelper;
import com.lorvavex.mybuskaki.viewmodel.AppViewModel;
import com.google.android.material.tabs.TabLayout;

// Displays detailed track view.
public class TrackDetailsFragment extends Fragment {

  // ViewModel instance.
  private AppViewModel viewModel;

  // Pager adapter.
  private TrackDetailsPagerAdapter adapter;

  private JourneyTrackerInfo trackerInfo;
  private BusPlateView busPlate;
  private TextView directionMessage;
  private TabLayout tabs;
  private ViewPager pager;
  private TextView leftAction;
  private TextView messageView;
  private CheckBox alertMe;
  /**
   * This stays false until the listener is attached. It is cleared around programmatic setChecked
   * calls that must not reach the listener.
   */
  private boolean alertMeListenerEnabled;

  // Register the permissions callback, which handles the user's response to the
  // system permissions dialog.
  private final ActivityResultLauncher<String> requestNotificationPermissionLauncher =
          registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                  isGranted -> {
                    // This repeats the already-enabled branch of the checkbox listener, so a
                    // granted permission ends in the same alert setup.
                    if (isGranted) {
                      PowerHelper.checkBatteryOptimizations(getActivity(), getString(R.string.msg_power_optimizations_track));

                      // Set the alert.
                      setAlert();
                    } else {
                      // On denial the box is unchecked. That change still runs the listener with
                      // isChecked false.
                      NotificationHelper.showRequestPermissionRationale(getActivity());

                      // Disable the check box.
                      alertMe.setChecked(false);
                    }
                  });

  // Factory method to instantiate track details fragment instance.
  public static TrackDetailsFragment newInstance() {
    TrackDetailsFragment fragment = new TrackDetailsFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_track_details, container, false);
    leftAction = rootView.findViewById(R.id.left_action);
    busPlate = rootView.findViewById(R.id.bus_plate);
    directionMessage = rootView.findViewById(R.id.direction_msg);
    pager = rootView.findViewById(R.id.track_view_pager);
    adapter = new TrackDetailsPagerAdapter(this);
    pager.setAdapter(adapter);
    // With three pages, a limit of 2 keeps all of them alive, so switching tabs does not recreate
    // them.
    pager.setOffscreenPageLimit(2);
    tabs = rootView.findViewById(R.id.track_tabs);
    // Tab titles come from getPageTitle, so the tab order follows the adapter positions.
    tabs.setupWithViewPager(pager);
    messageView = rootView.findViewById(R.id.message);
    alertMe = rootView.findViewById(R.id.alert_me);

    ImageView closeButton = rootView.findViewById(R.id.close_button);
    closeButton.setOnClickListener((view) -> {

      // Check if there's currently a ride tracker service running (e.g. destination set as well).
      JourneyTrackerClient.fetchTrackerInfo(getContext(), trackerInfo -> {
        // If there's a service running, prompt the user to proceed.
        if (trackerInfo != null) {
          // The confirm path both cancels the background monitor and stops activity tracking. When
          // no service runs, only local tracking is stopped.
          String message = getString(R.string.msg_abort_current_tracking_prompt);
          ConfirmationDialog dialog = new ConfirmationDialog(message, () -> {
            // Stop tracking and clear alert if any.
            JourneyTrackerClient.cancelMonitor(getContext());

            // Stop any location (GPS) tracking.
            ((MainActivity) getActivity()).stopJourneyTracking();

            // Hide the details view.
            viewModel.setTrackDetailsViewVisible(false);
          }, 200);
          dialog.show(getChildFragmentManager(), "confirmationDialog");
        } else {
          // Stop any location (GPS) tracking.
          ((MainActivity) getActivity()).stopJourneyTracking();

          // Hide the details view.
          viewModel.setTrackDetailsViewVisible(false);
        }
      });
    });

    alertMe.setOnCheckedChangeListener((buttonView, isChecked) -> {
      // Changes made while the flag is cleared are ignored.
      if (!alertMeListenerEnabled) {
        // Skipping case for when we need to clear the alert programmatically.
        return;
      }

      // The box cannot stay checked without a destination stop, so the alert flag and tracker are
      // untouched in that case.
      Logger.debug("#: alert checkbox state changed, checked: %s", isChecked);

      // If the destination bus stop isn't set, skip this actions and uncheck the box.
      if (trackerInfo.getDestinationBusStopId() == null) {
        // We want to disable the listener before we change the state.
        alertMeListenerEnabled = false;
        // Clearing the flag around this call stops the uncheck from re-entering this listener.
        alertMe.setChecked(false);
        alertMeListenerEnabled = true;
        return;
      }

      // Set the flag in the view model.
      viewModel.setTrackAlert(isChecked);

      // Fetch the tracker info.
      JourneyTrackerClient.fetchTrackerInfo(getContext(), (ti) -> {
        // If we have tracker info then we know whether the service is present.
        if (ti != null) {
          // If we're setting the alert, warn that a service is already active (and skip).
          if (isChecked) {
            // A running service is left as it is. Checking the box does not restart or replace it.
            Logger.warn("#: service is already active");
          } else {
            // Notify the user, and stop the service.
            Logger.debug("#: turning off journey tracker..");
            SnackbarHelper.show(getActivity(), R.string.msg_alert_cleared);
            JourneyTrackerClient.cancelMonitor(getContext());
          }
        } else {
          // No service is running; start one if the alert is being set.
          if (isChecked) {
            Logger.debug("#: turning on journey tracker..");
            try {
              // When this returns false, no alert is set here. The permission callback may set it
              // instead.
              if (NotificationHelper.checkNotificationEnabled(getActivity(), requestNotificationPermissionLauncher,
                    "com.lorvavex.mybuskaki.notification.JOURNEY_TRACKING", R.string.title_journey_tracking)) {

                PowerHelper.checkBatteryOptimizations(getActivity(), getString(R.string.msg_power_optimizations_track));

                // Set the alert.
                setAlert();
              }
            } catch (Exception e) {
              // Exceptions are logged and not rethrown, and the checkbox keeps its checked state.
              Logger.error(e);
            }
          } else {
            Logger.warn("#: service is not active");
          }
        }
      });
    });
    // Enable the listener.
    alertMeListenerEnabled = true;

    leftAction.setOnClickListener((view) -> {
      viewModel.trackAndNavigateToTrackListing();
    });

    return rootView;
  }

  @Override
  public void onViewCreated(View rootView, Bundle savedInstanceState) {
    super.onViewCreated(rootView, savedInstanceState);
    viewModel = AppViewModel.get(requireActivity());

    // Observe track info changes.
    viewModel.getTrackInfo().observe(getViewLifecycleOwner(), trackerInfo -> {
      // The latest info is stored because the checkbox listener and setAlert read it.
      this.trackerInfo = trackerInfo;

      // Update message.
      BusService busService = DataMall.getBusService(getContext(), trackerInfo.getServiceNumber());
      busPlate.setBusService(busService, false, false);
      String towards = String.format(getString(R.string.label_towards_n),
              DataMall.getBusStop(getContext(), trackerInfo.getToBusStopId()).getTitle());
      directionMessage.setText(towards);

      // If no destination bus stop was set, then toggle off the track alert checkbox.
      if (this.trackerInfo.getDestinationBusStopId() == null) {
        // This uncheck still passes through the listener, which stops at its null-destination
        // check.
        alertMe.setChecked(false);
      }
    });

    // Observe track state changes.
    viewModel.getTrackState().observe(getViewLifecycleOwner(), trackState -> {
      Logger.debug("#: state: %d", trackState);
      // Only state 1 shows the checkbox. Unlisted states leave the message and checkbox unchanged.
      switch (trackState) {
        case JourneyTrackerModel.TRACK_STATE_NO_LOCATION_SERVICES_AVAILABLE:
          messageView.setText(getString(R.string.msg_location_services_activate));
          messageView.setVisibility(View.VISIBLE);
          alertMe.setVisibility(View.GONE);
          break;
        case JourneyTrackerModel.TRACK_STATE_PENDING_DESTINATION_AND_TOO_FAR_FROM_ROUTE:
        case JourneyTrackerModel.TRACK_STATE_PENDING_DESTINATION:
          messageView.setText(getString(R.string.msg_long_press_bus_stop_to_set_dest));
          messageView.setVisibility(View.VISIBLE);
          alertMe.setVisibility(View.GONE);
          break;
        case JourneyTrackerModel.TRACK_STATE_TOO_FAR_FROM_ROUTE:
          messageView.setText(getString(R.string.msg_out_of_range));
          messageView.setVisibility(View.VISIBLE);
          alertMe.setVisibility(View.GONE);
          break;
        case JourneyTrackerModel.TRACK_STATE_TRACKING:
          messageView.setVisibility(View.GONE);
          alertMe.setVisibility(View.VISIBLE);
          //
          // Auto set (checked) the alert for the user.
          //
          alertMe.postDelayed(() -> { alertMe.setChecked(true); }, 500);
          break;
        case JourneyTrackerModel.TRACK_STATE_ARRIVED:
          messageView.setText(getString(R.string.msg_destination_arrived));
          messageView.setVisibility(View.VISIBLE);
          alertMe.setVisibility(View.GONE);
          break;
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();
    // Select the tab that suits the current track state, if there is one.
    if (viewModel != null && viewModel.getTrackState() != null && viewModel.getTrackState().getValue() != null) {
      int trackState = viewModel.getTrackState().getValue();
      // Tab 0 is overview, 1 is route and 2 is map, following the adapter order.
      switch (trackState) {
        case JourneyTrackerModel.TRACK_STATE_NO_LOCATION_SERVICES_AVAILABLE:
          tabs.getTabAt(0).select();
          break;
        case JourneyTrackerModel.TRACK_STATE_PENDING_DESTINATION_AND_TOO_FAR_FROM_ROUTE:
        case JourneyTrackerModel.TRACK_STATE_PENDING_DESTINATION:
          tabs.getTabAt(1).select();
          break;
        case JourneyTrackerModel.TRACK_STATE_TOO_FAR_FROM_ROUTE:
          tabs.getTabAt(0).select();
          break;
        case JourneyTrackerModel.TRACK_STATE_TRACKING:
          tabs.getTabAt(1).select();
          break;
        case JourneyTrackerModel.TRACK_STATE_ARRIVED:
          tabs.getTabAt(0).select();
          break;
      }
    }
    // Listen for the alert to be cancelled.
    JourneyTrackerClient.onAlertCancelled((isUserInitiated) -> {
      Logger.debug("#: clearing alert..");
      // We want to uncheck the checkbox but exclude this change from the checkbox's listener
      // to avoid a recursive loop.
      alertMeListenerEnabled = false;
      alertMe.setChecked(false);
      alertMeListenerEnabled = true;

      // Notify the user (unless it's the user who initiated the cancellation).
      if (!isUserInitiated) {
        // The listener's uncheck path shows this same message itself, so user-started
        // cancellations skip it here.
        SnackbarHelper.show(getActivity(), R.string.msg_alert_cleared);
      }
    });
  }

  // Turns on the alert (track) service.
  private void setAlert() {
    // The current trackerInfo field is sent, so it must have been set by the observer first.
    SnackbarHelper.show(getActivity(), R.string.msg_alert_set);
    JourneyTrackerClient.monitor(getContext(), trackerInfo);
  }

} // end class
