/*
 * Lets the user choose a bus service and direction to start journey tracking, and lists earlier
 * trackings to restart. The select-service dialog callback and the direction radio listener fill
 * the shared selection fields (service number, direction, from/to stop ids and visit counts). The
 * track button is enabled only once these are complete. Starting a tracking first asks
 * JourneyTrackerClient whether one is already running; if so, the user must confirm aborting it
 * before cancelMonitor and track. Tapping a history entry goes through the same confirmation but
 * tracks its stored JourneyTrackerInfo. Observers on the activity's AppViewModel reload the
 * history list and keep the right-hand tracking summary current.
 */
package com.lorvavex.mybuskaki.ui.track.tracklist;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorvavex.mybuskaki.MainActivity;
import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.BusService;
import com.lorvavex.mybuskaki.track.JourneyTrackerClient;
import com.lorvavex.mybuskaki.track.JourneyTrackerHistory;
import com.lorvavex.mybuskaki.track.JourneyTrackerInfo;
import com.lorvavex.mybuskaki.ui.dialogs.ConfirmationDialog;
import com.lorvavex.mybuskaki.ui.dialogs.Feedback;
import com.lorvavex.mybuskaki.ui.dialogs.FeedbackAnswerDialog;
import com.lorvavex.mybuskaki.ui.dialogs.SelectBusServiceDialog;
import com.lorvavex.mybuskaki.ui.views.BusPlateView;
import com.lorvavex.mybuskaki.util.Logger;
import com.lorvavex.mybuskaki.util.PowerHelper;
import com.lorvavex.mybuskaki.viewmodel.AppViewModel;

import java.util.List;

/**
 * TrackListFragment
 *
 * Fragment implementation to select and track bus to be visited/travelled.
 */
public class TrackListFragment extends Fragment
{
    private ListView historyListView;
    private TextView rightAction;

    private TextView selectServiceMessage;
    private Button selectServiceButton;
    private BusPlateView busPlate;

    private View directionContainer;
    private TextView directionMessage;
    private RadioGroup directionGroup;

    private Button trackButton;

    private TextView historyTitle;
    private TextView clearHistoryLink;

    private TrackHistoryListAdapter adapter;

    /**
     * Selection read by track(). A visit count says which passage through a stop is meant. It is 2
     * for the destination when the route starts and ends at the same stop, since that stop is
     * passed once at the start.
     */
    private String serviceNumber;
    private String direction;
    private String fromBusStopId;
    private int fromBusStopVisit;
    private String toBusStopId;
    private int toBusStopVisit;

    /**
     * Last chosen service. The direction radio listener reads it, which is valid because radio
     * buttons only exist after a service has been chosen.
     */
    private BusService busService;

    private AppViewModel viewModel;

    public TrackListFragment() {
        // Required empty public constructor
    }

    /**
     * Arguments are an empty bundle; the fragment takes no parameters.
     */
    public static TrackListFragment newInstance() {
        TrackListFragment fragment = new TrackListFragment();
        Bundle bundle = new Bundle();

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_track_list, container, false);
        busPlate = view.findViewById(R.id.bus_plate);
        busPlate.setVisibility(View.GONE);

        rightAction = view.findViewById(R.id.right_action);

        selectServiceMessage = view.findViewById(R.id.select_service_msg);
        directionMessage = view.findViewById(R.id.direction_msg);

        // Shared by the select button and the bus plate, so tapping the shown plate reopens the
        // service choice.
        View.OnClickListener selectServiceEventHandler = v -> {
            SelectBusServiceDialog dialog = new SelectBusServiceDialog(
                    (busService) -> {
                        this.busService = busService;
                        serviceNumber = busService.getServiceNumber();
                        busPlate.setBusService(busService, false, false);
                        busPlate.setVisibility(View.VISIBLE);

                        selectServiceMessage.setText(getString(R.string.msg_you_are_taking_service));
                        selectServiceButton.setText(getString(R.string.action_change));

                        directionContainer.setVisibility(View.VISIBLE);
                        // Single-direction services, and loop services with more than one loop
                        // stop, fill the whole selection here and enable tracking at once.
                        // Dual-direction services, and loop services with at most one loop stop,
                        // build two radio choices and keep tracking disabled until one is picked.
                        switch (busService.getDirectionType()) {
                            // unidirectional
                            case BusService.SINGLE_DIRECTION:
                                fromBusStopId = busService.getStartBusStopId();
                                toBusStopId = busService.getEndBusStopId();
                                fromBusStopVisit = 1;
                                // Example: start stop "A" and end stop "A" give toBusStopVisit 2;
                                // start "A" and end "B" give 1.
                                toBusStopVisit = fromBusStopId.equals(toBusStopId) ? 2 : 1;
                                direction = busService.getDirection();

                                directionMessage.setText(String.format(getString(R.string.msg_you_are_travelling_towards_n), busService.getEndBusStopName(getContext())));
                                directionGroup.removeAllViews();
                                directionGroup.setVisibility(View.GONE);
                                trackButton.setEnabled(true);
                                break;

                            // bidirectional
                            case BusService.DUAL_DIRECTION:
                                directionMessage.setText(getString(R.string.msg_direction_prompt));
                                directionGroup.removeAllViews();
                                RadioButton rb1 = new RadioButton(getContext());
                                rb1.setText(String.format(getString(R.string.label_towards_n), busService.getEndBusStopName(getContext(), "1")));
                                // Ids 0 and 1 are the values the checked-change listener matches.
                                // Id 0 maps to direction "1" and id 1 to direction "2".
                                rb1.setId(0);
                                directionGroup.addView(rb1);

                                RadioButton rb2 = new RadioButton(getContext());
                                rb2.setText(String.format(getString(R.string.label_towards_n), busService.getEndBusStopName(getContext(), "2")));
                                rb2.setId(1);
                                directionGroup.addView(rb2);

                                // Both radio groups are rebuilt on every selection, so choices
                                // from a previously chosen service never remain.
                                directionGroup.setSelected(false);
                                directionGroup.setVisibility(View.VISIBLE);
                                trackButton.setEnabled(false);
                                break;

                            // loop
                            case BusService.LOOP:
                                String[] loopBusStops = busService.getLoopBusStopIdsAsArray();
                                // With more than one loop stop, no choice is offered and the whole
                                // route is tracked, described as via the loop location. Otherwise
                                // the user picks between the leg up to the loop point and the leg
                                // from it to the end.
                                if (loopBusStops.length > 1) {
                                    String loopLocation = busService.getLoopLocation();
                                    fromBusStopId = busService.getStartBusStopId();
                                    toBusStopId = busService.getEndBusStopId();
                                    fromBusStopVisit = 1;
                                    toBusStopVisit = fromBusStopId.equals(toBusStopId) ? 2 : 1;
                                    direction = busService.getDirection();

                                    directionMessage.setText(String.format(getString(R.string.msg_you_are_travelling_towards_n_via_m), busService.getEndBusStopName(getContext()), loopLocation));
                                    directionGroup.removeAllViews();
                                    directionGroup.setVisibility(View.GONE);
                                    trackButton.setEnabled(true);
                                }
                                else {
                                    directionMessage.setText(getString(R.string.msg_direction_prompt));
                                    directionGroup.removeAllViews();
                                    RadioButton loopRb1 = new RadioButton(getContext());
                                    loopRb1.setText(String.format(getString(R.string.label_towards_n), busService.getLoopLocation()));
                                    loopRb1.setId(0);
                                    directionGroup.addView(loopRb1);

                                    RadioButton loopRb2 = new RadioButton(getContext());
                                    loopRb2.setText(String.format(getString(R.string.label_towards_n), busService.getEndBusStopName(getContext())));
                                    loopRb2.setId(1);
                                    directionGroup.addView(loopRb2);

                                    directionGroup.setVisibility(View.VISIBLE);
                                    directionGroup.setSelected(false);
                                    trackButton.setEnabled(false);
                                }
                                break;
                        }
                    });

            dialog.show(getChildFragmentManager(), "selectServiceDialog");
        };

        selectServiceButton = view.findViewById(R.id.select_service_button);
        selectServiceButton.setOnClickListener(selectServiceEventHandler);
        busPlate.setOnClickListener(selectServiceEventHandler);


        directionContainer = view.findViewById(R.id.direction_container);
        directionContainer.setVisibility(View.GONE);
        directionGroup = view.findViewById(R.id.direction_group);
        // Maps the checked radio id back to stops, using the service chosen last. Any id other
        // than 0 or 1 leaves the selection and button unchanged.
        directionGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (busService.getDirectionType()) {
                // bidirectional
                case BusService.DUAL_DIRECTION:
                    if (checkedId == 0) {
                        fromBusStopId = busService.getDirection1FirstBusStopID();
                        toBusStopId = busService.getDirection1LastBusStopID();
                        fromBusStopVisit = 1;
                        toBusStopVisit = 1;
                        direction = "1";
                        trackButton.setEnabled(true);
                    }
                    else if (checkedId == 1) {
                        fromBusStopId = busService.getDirection2FirstBusStopID();
                        toBusStopId = busService.getDirection2LastBusStopID();
                        fromBusStopVisit = 1;
                        toBusStopVisit = 1;
                        trackButton.setEnabled(true);
                        direction = "2";
                    }
                    break;

                // loop
                case BusService.LOOP:
                    // Id 0 tracks from the route start to the first loop stop. Id 1 tracks from
                    // that loop stop to the route end, keeping the service's own direction in both
                    // cases.
                    if (checkedId == 0) {
                        fromBusStopId = busService.getStartBusStopId();
                        toBusStopId = busService.getLoopBusStopIdsAsArray()[0];
                        fromBusStopVisit = 1;
                        toBusStopVisit = 1;
                        direction = busService.getDirection();
                        trackButton.setEnabled(true);
                    }
                    else if (checkedId == 1) {
                        fromBusStopId = busService.getLoopBusStopIdsAsArray()[0];
                        toBusStopId = busService.getEndBusStopId();
                        fromBusStopVisit = 1;
                        // Example: start "X" and end "X" make the loop circular, so the end stop
                        // is the second visit to "X" and toBusStopVisit becomes 2.
                        boolean isCircularLoop = busService.getStartBusStopId().equals(busService.getEndBusStopId());
                        toBusStopVisit = isCircularLoop ? 2 : 1;
                        direction = busService.getDirection();
                        trackButton.setEnabled(true);
                    }
                    break;
            }
        });

        trackButton = view.findViewById(R.id.track_button);
        trackButton.setOnClickListener((View v) -> {
                // The existing tracking is fetched asynchronously; the callback either asks for
                // confirmation or starts tracking straight away. On confirmation, the old monitor
                // is cancelled before the new one is started through track().
                JourneyTrackerClient.fetchTrackerInfo(
                        getContext(),
                        existingJourneyTrackerInfo -> {
                            if (existingJourneyTrackerInfo != null) {
                                ConfirmationDialog confirmationDialog =
                                        new ConfirmationDialog(
                                                getString(R.string.msg_abort_current_tracking_prompt),
                                                () -> {
                                                    JourneyTrackerClient.cancelMonitor(getContext());
                                                    track();
                                                },
                                                200);

                                confirmationDialog.show(getChildFragmentManager(), "confirmationDialog");
                            }
                            else {
                                track();
                            }
                        }
                );
            });
        // Starts disabled. Only the selection code above enables it, once from/to stops and
        // direction are set.
        trackButton.setEnabled(false);

        historyListView = view.findViewById(R.id.histories);
        // Both paths refresh the history header state. Selecting an entry reuses the
        // abort-confirmation flow but tracks the stored info unchanged, so the form's selection is
        // not used or reset.
        adapter = new TrackHistoryListAdapter(getContext(),
                new TrackHistoryListAdapter.OnHistorySelectListener() {
                    @Override
                    public void onHistorySelect(JourneyTrackerHistory history) {
                        JourneyTrackerClient.fetchTrackerInfo(
                                getContext(),
                                existingJourneyTrackerInfo -> {
                                    if (existingJourneyTrackerInfo != null) {
                                        ConfirmationDialog confirmationDialog =
                                                new ConfirmationDialog(
                                                        getString(R.string.msg_abort_current_tracking_prompt),
                                                        () -> {
                                                            JourneyTrackerClient.cancelMonitor(getContext());
                                                            track(history.getJourneyTrackerInfo());
                                                        },
                                                        200);

                                        confirmationDialog.show(getChildFragmentManager(), "confirmationDialog");
                                    } else {
                                        track(history.getJourneyTrackerInfo());
                                    }
                                }
                        );
                    }

                    @Override
                    public void onHistoryChange(JourneyTrackerHistory changedHistory) {
                        hideOrShowHistory();
                    }
                });
        historyListView.setAdapter(adapter);

        historyTitle = view.findViewById(R.id.history_title);

        clearHistoryLink = view.findViewById(R.id.clear_history_link);
        // Confirming clears the store, reloads the adapter's cache, and then recomputes the title
        // and link visibility from the store.
        clearHistoryLink.setText(getString(R.string.action_clear_list) + " >");
        clearHistoryLink.setOnClickListener(v -> {
            ConfirmationDialog confirmationDialog = new ConfirmationDialog(
                    getString(R.string.msg_clear_history_confirmation),
                    () -> {
                        JourneyTrackerHistory.clear(getContext());
                        adapter.reload();
                        hideOrShowHistory();
                    });

            confirmationDialog.show(getChildFragmentManager(), "confirmationDialog");
        });

        TextView linkAlertNotWorking = view.findViewById(R.id.link_alert_not_working);
        // Opens a feedback dialog about alerts not arriving whose action opens the power settings.
        linkAlertNotWorking.setOnClickListener(v -> {
            Feedback feedback = new Feedback(
                    getString(R.string.msg_alert_not_working),
                    getString(R.string.msg_power_optimizations_track),
                    getString(R.string.action_settings),
                    () -> {
                            PowerHelper.openSettings(getContext());
                    }
            );
            FeedbackAnswerDialog dialog = new FeedbackAnswerDialog(feedback);
            dialog.show(getChildFragmentManager(), "alertNotWorkingDialog");
        });

        // Selection starts empty each time the view is created. The visit counts are always set
        // together with the stop ids before tracking is enabled.
        serviceNumber = null;
        direction = null;
        fromBusStopId = null;
        toBusStopId = null;

        // Empty until tracking info arrives from the view model. A tap asks the view model to move
        // to the track details.
        rightAction.setText("");
        rightAction.setOnClickListener(v -> {
            viewModel.trackAndNavigateToTrackDetails();
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Obtained for the hosting activity, so these observers see tracking state set outside
        // this fragment. Observers are tied to the view lifecycle and stop when the view is
        // destroyed.
        viewModel = AppViewModel.get(requireActivity());

        // reload history list when tracking history changes
        viewModel.getJourneyTrackingHistoryViewState().
                observe(
                        getViewLifecycleOwner(),
                        historyViewState -> {
                            Logger.debug("#: reloading history list..");

                            // The reload is posted to this thread's looper, so it runs after the
                            // current observer dispatch rather than inside it.
                            new Handler().post(() -> {
                                adapter.reload();
                                hideOrShowHistory();
                            });
                        }
                );

        // tracking going on, display tracking info
        viewModel.getTrackInfo().
                observe(
                        getViewLifecycleOwner(),
                        trackInfo -> {
                            rightAction.setText(trackInfo.getShortDescription(getContext()) + " >");
                        }
                );

        viewModel.getTrackDestination().
                observe(
                        getViewLifecycleOwner(),
                        destination -> {
                            // Redraws the summary from the current track info when only the
                            // destination changes. It relies on track info already being set.
                            JourneyTrackerInfo trackInfo = viewModel.getTrackInfo().getValue();
                            rightAction.setText(trackInfo.getShortDescription(getContext()) + " >");
                        }
                );

        viewModel.getTrackDetailsViewVisible().
                observe(
                        getViewLifecycleOwner(),
                        visible -> {
                            // INVISIBLE rather than GONE keeps the action's space in the layout.
                            rightAction.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                        }
                );
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recomputed on each resume, since history can change while the fragment is not in front.
        hideOrShowHistory();
    }

    /**
     * Reset the selection in this fragment and start tracking based on the options selected,
     * navigating to the track details.
     */
    private void track() {
        // The form is reset before tracking starts. The selection fields keep their values, but
        // the button stays disabled until a new service is chosen.
        selectServiceMessage.setText(getString(R.string.msg_service_prompt));
        selectServiceButton.setText(getString(R.string.action_select_service));
        busPlate.setVisibility(View.GONE);
        directionGroup.removeAllViews();
        directionContainer.setVisibility(View.GONE);
        trackButton.setEnabled(false);

        Logger.debug("#: performing track: serviceNumber: %s, direction: %s, fromBusStopId: %s, toBusStopId: %s", serviceNumber, direction, fromBusStopId, toBusStopId);

        MainActivity mainActivity = (MainActivity) this.getActivity();
        // Builds the tracker info from the form selection, and relies on the fragment being
        // attached to a MainActivity.
        mainActivity.startJourneyTrackingAndNavigateToTrackDetails(JourneyTrackerInfo.betweenFromAndToBusStops(serviceNumber, direction, fromBusStopId, fromBusStopVisit, toBusStopId, toBusStopVisit));
    }

    /**
     * Tracks a stored entry as it is and leaves the form untouched.
     */
    private void track(JourneyTrackerInfo journeyTrackerInfo) {
        MainActivity mainActivity = (MainActivity) this.getActivity();
        mainActivity.startJourneyTrackingAndNavigateToTrackDetails(journeyTrackerInfo);
    }

    /**
     * Show history title only if there is any history, and the clear link only if there is unpinned history.
     */
    private void hideOrShowHistory() {
        // Reads the store directly rather than the adapter's cache, so it is correct even before
        // the adapter reloads.
        List<JourneyTrackerHistory> histories = JourneyTrackerHistory.getAll(getContext());

        boolean hasUnpinnedHistory = false;
        for (JourneyTrackerHistory history : histories) {
            if (!history.isPinned()) {
                hasUnpinnedHistory = true;
                break;
            }
        }
        // Example: two pinned entries and no unpinned ones show the title but hide the clear link;
        // an empty store hides both.
        historyTitle.setVisibility(histories.size() > 0 ? View.VISIBLE : View.GONE);
        clearHistoryLink.setVisibility(!hasUnpinnedHistory ? View.GONE : View.VISIBLE);
    }
}
