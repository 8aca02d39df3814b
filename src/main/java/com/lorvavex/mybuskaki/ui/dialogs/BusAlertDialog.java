/*
 * Shows the arrival alert state for one service at one stop and lets the user set or cancel that
 * alert. onCreateView hides both panels and asks BusArrivalAlertClient.checkSchedule for the
 * current schedule. renderAlarmPanel then shows either the set panel, with a spinner of lead
 * times, or the cancel panel. Setting an alert passes the notification check first; setAlarm then
 * calls monitor, re-renders from the result and closes the dialog two seconds later unless
 * cancelAutoCloseDialog was set by the help link. Stop and service survive re-creation as ids in
 * the saved state and are looked up again in onCreate.
 */
package com.lorvavex.mybuskaki.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.DialogFragment;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.alert.BusArrivalAlertClient;
import com.lorvavex.mybuskaki.alert.Schedule;
import com.lorvavex.mybuskaki.domain.BusService;
import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.domain.Preferences;
import com.lorvavex.mybuskaki.ui.views.BusPlateView;
import com.lorvavex.mybuskaki.util.Logger;
import com.lorvavex.mybuskaki.util.MetricHelper;
import com.lorvavex.mybuskaki.util.NotificationHelper;
import com.lorvavex.mybuskaki.util.PowerHelper;
import com.lorvavex.mybuskaki.util.SnackbarHelper;

import java.util.ArrayList;
import java.util.List;

public class BusAlertDialog extends DialogFragment {

    /**
     * Lead times offered in the spinner, in minutes; labels are built from this array in the same
     * order, and setAlarm uses the spinner position as an index into it.
     */
    final int[] scheduleInMinutes = new int[]{1, 2, 3, 5, 10};

    private BusStop busStop;
    private BusService busService;
    /**
     * Set once the user opens the alert help, so the delayed close in setAlarm leaves the dialog
     * open; nothing resets it.
     */
    private boolean cancelAutoCloseDialog = false;

    /**
     * Framework constructor; busStop and busService are then filled in onCreate from the saved
     * state.
     */
    public BusAlertDialog() {
    }

    public BusAlertDialog(BusStop busStop, BusService busService) {
        this.busStop = busStop;
        this.busService = busService;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only the ids plus direction and visit are stored; onCreate rebuilds the objects from
        // them.
        savedInstanceState.putString("busStopId", busStop.getBusStopId());
        savedInstanceState.putString("serviceNumber", busService.getServiceNumber());
        savedInstanceState.putString("direction", busService.getDirection());
        savedInstanceState.putInt("visit", busService.getVisit());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Re-creates the objects from the saved ids through DataMall; direction and visit are
            // copied back because getBusService is given only the service number.
            busStop = DataMall.getBusStop(getContext(), savedInstanceState.getString("busStopId"));
            busService = DataMall.getBusService(getContext(), savedInstanceState.getString("serviceNumber"));
            busService.setDirection(savedInstanceState.getString("direction"));
            busService.setVisit(savedInstanceState.getInt("visit"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.dialog_bus_alert, container, false);

        BusPlateView busPlate = rootView.findViewById(R.id.bus_plate);
        TextView titleTextView = rootView.findViewById(R.id.title);

        busPlate.setBusService(busService, false, false);
        titleTextView.setText(String.format(getString(R.string.msg_at_n_towards_m),
                busStop.getTitle(), busService.getDestination(getContext(), busService.getDirection(), busStop.getBusStopId(), busService.getVisit())));

        View alarmPanel = rootView.findViewById(R.id.alarm_schedule_panel);
        View alarmCancelPanel = rootView.findViewById(R.id.alarm_cancel_schedule_panel);
        // Both panels stay hidden until checkSchedule answers, so no controls show before the
        // current state is known.
        alarmPanel.setVisibility(View.GONE);
        alarmCancelPanel.setVisibility(View.GONE);

        // The lookup key is stop, service, direction and visit; minutes is left unset because only
        // the existing schedule is being requested.
        Schedule schedule = new Schedule();
        schedule.setBusStopId(busStop.getBusStopId());
        schedule.setServiceNumber(busService.getServiceNumber());
        schedule.setDirection(busService.getDirection());
        schedule.setVisit(busService.getVisit());

        BusArrivalAlertClient.checkSchedule(getContext(), schedule, schedule1 -> {
            try {
                Logger.debug("#: scheduled returned: %s", schedule1.getMessage());
                // enable is true, so the user can act on whichever panel the current schedule
                // selects.
                renderAlarmPanel(getView(), schedule1, true);
            } catch (Exception ex) {
                Logger.error(ex);
            }

        });

        TextView alertNotWorkingTextView = rootView.findViewById(R.id.link_alert_not_working);
        alertNotWorkingTextView.setOnClickListener(v -> {
            // Blocks the auto close after an alert is set, so the help dialog opened here stays
            // reachable.
            cancelAutoCloseDialog = true;
            Feedback feedback = new Feedback(getString(R.string.msg_alert_not_working),
                    getString(R.string.msg_power_optimizations_alert),
                    getString(R.string.action_settings), () -> PowerHelper.openSettings(getContext()));
            // Shown through the child fragment manager, so it belongs to this dialog.
            new FeedbackAnswerDialog(feedback).show(getChildFragmentManager(), "alertNotWorkingDialog");
        });

        Button cancelButton = rootView.findViewById(R.id.close_button);
        cancelButton.setOnClickListener(v ->
                dismiss()
        );

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        // During onStart() can set the layout params to match parent for the dialog.
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, MetricHelper.dipToPixel(getContext(), 300));
            dialog.getWindow().setBackgroundDrawable(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including a return from the settings screen, so the battery
        // optimization warning is checked again each time.
        PowerHelper.checkBatteryOptimizations(getActivity(), getString(R.string.msg_power_optimizations_alert));
    }

    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the fragment is created; a grant goes straight on to setAlarm, and a refusal shows the
     * permission rationale.
     */
    private final ActivityResultLauncher<String> requestNotificationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    this.setAlarm(this.getView());
                } else {
                    NotificationHelper.showRequestPermissionRationale(getActivity());
                }
            });

    private void setAlarm(View rootView) {
        Spinner scheduleSpinner = rootView.findViewById(R.id.schedule);
        Button setAlarmButton = rootView.findViewById(R.id.set_button);

        // The controls are disabled and relabelled until monitor answers; the later render passes
        // enable false, so they stay disabled.
        setAlarmButton.setEnabled(false);
        scheduleSpinner.setEnabled(false);
        setAlarmButton.setText(getText(R.string.msg_setting_alert));

        Schedule schedule = new Schedule();
        schedule.setBusStopId(busStop.getBusStopId());
        schedule.setServiceNumber(busService.getServiceNumber());
        schedule.setDirection(busService.getDirection());
        schedule.setVisit(busService.getVisit());
        // The spinner position indexes scheduleInMinutes, so position 3 gives 5 minutes.
        schedule.setMinutes(scheduleInMinutes[scheduleSpinner.getSelectedItemPosition()]);
        // Remembered so that renderAlarmPanel preselects the same lead time next time.
        Preferences.setArrivalAlertSchedule(getContext(), scheduleInMinutes[scheduleSpinner.getSelectedItemPosition()]);

        BusArrivalAlertClient.monitor(getContext(), schedule, response -> {
            try {
                View rv = getView();
                // The response may arrive after the view is destroyed; in that case nothing is
                // shown and no delayed close is scheduled.
                if (rv != null) {
                    if (response.getMessage() != null && !response.getMessage().isEmpty()) {
                        SnackbarHelper.show(rv, response.getMessage());
                    }
                    renderAlarmPanel(rv, response, false);

                    // Close this dialog automatically after a short delay, unless the user opened the alert help.
                    rv.postDelayed(() -> {
                        try {
                            if (!cancelAutoCloseDialog) {
                                // dismissAllowingStateLoss is used because this delayed call can
                                // run after the state is saved, when a plain dismiss would throw.
                                dismissAllowingStateLoss();
                            }
                        } catch (Exception ex1) {
                            Logger.error(ex1);
                        }
                    }, 2000);
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
        });
    }

    /**
     * Renders the set panel when schedule.getMinutes() is -1 and the cancel panel otherwise;
     * enable decides whether the shown controls accept input. Any exception is caught and logged,
     * so a callback arriving on a torn-down view does not crash the app.
     */
    private void renderAlarmPanel(View rootView, Schedule schedule, boolean enable) {
        try {
            List<String> scheduleInMinutesDesc = new ArrayList<>(scheduleInMinutes.length);
            for (int s : scheduleInMinutes) {
                // Values of 1 or less pick the singular label and all others the plural, so 1 uses
                // label_n_min and 10 uses label_n_mins.
                scheduleInMinutesDesc.add(String.format(getString(s <= 1 ? R.string.label_n_min : R.string.label_n_mins), s));
            }

            View alarmPanel = rootView.findViewById(R.id.alarm_schedule_panel);
            View alarmCancelPanel = rootView.findViewById(R.id.alarm_cancel_schedule_panel);
            // schedule.getMinutes() == -1, no schedule at the moment
            if (schedule.getMinutes() == -1) {
                alarmPanel.setVisibility(View.VISIBLE);
                alarmCancelPanel.setVisibility(View.GONE);

                Spinner scheduleSpinner = rootView.findViewById(R.id.schedule);
                Button setAlarmButton = rootView.findViewById(R.id.set_button);
                scheduleSpinner.setAdapter(new ArrayAdapter<>(getContext(), R.layout.list_spinner_big, scheduleInMinutesDesc));

                // Finds the index of the remembered lead time, so 5 gives 3; if the value is not
                // in the array, i ends at 5, the array length, and the spinner keeps its default
                // first entry.
                int minutes = Preferences.getArrivalAlertSchedule(getContext());
                int i = 0;
                for (int m : scheduleInMinutes) {
                    if (m == minutes) {
                        break;
                    }
                    i++;
                }
                if (i < scheduleInMinutes.length) {
                    scheduleSpinner.setSelection(i);
                }

                //update button state based on enable
                setAlarmButton.setEnabled(enable);
                scheduleSpinner.setEnabled(enable);
                setAlarmButton.setText(getText(R.string.action_set_alert));

                // Each render binds a new listener, replacing the previous one on the same button.
                setAlarmButton.setOnClickListener(v -> {
                    try {
                        // When notifications are not enabled the click stops here; the launcher
                        // passed in is the one whose grant result calls setAlarm.
                        if (!NotificationHelper.checkNotificationEnabled(
                                getActivity(),
                                this.requestNotificationPermissionLauncher,
                                "com.lorvavex.mybuskaki.notification.BUS_ARRIVAL_ALERT",
                                R.string.title_bus_arrival_alert)
                        ) {
                            return;
                        }
                        setAlarm(rootView);
                    } catch (Exception ex1) {
                        Logger.error(ex1);
                    }
                });
            } else {
                alarmPanel.setVisibility(View.GONE);
                alarmCancelPanel.setVisibility(View.VISIBLE);
                Button cancelAlarmButton = rootView.findViewById(R.id.cancel_button);

                TextView scheduledTextView = rootView.findViewById(R.id.scheduled);
                // Shows the minutes of the live schedule, using the same singular or plural choice
                // as the spinner labels.
                scheduledTextView.setText(String.format(getText(schedule.getMinutes() <= 1 ? R.string.label_n_min : R.string.label_n_mins).toString(), schedule.getMinutes()));

                //update button state based on enable
                cancelAlarmButton.setEnabled(enable);
                cancelAlarmButton.setText(getText(R.string.action_cancel_alert));
                cancelAlarmButton.setOnClickListener(v -> {
                    try {
                        // update button UX
                        cancelAlarmButton.setEnabled(false);
                        cancelAlarmButton.setText(getText(R.string.msg_canceling_alert));

                        // Builds a fresh key without minutes, the same shape as the one used in
                        // onCreateView.
                        Schedule schedule1 = new Schedule();
                        schedule1.setBusStopId(busStop.getBusStopId());
                        schedule1.setServiceNumber(busService.getServiceNumber());
                        schedule1.setDirection(busService.getDirection());
                        schedule1.setVisit(busService.getVisit());
                        // After cancelMonitor, a fresh checkSchedule re-renders the panel with
                        // enable true from whatever the client then reports.
                        BusArrivalAlertClient.cancelMonitor(getContext(), schedule1);

                        // check the schedule again to refresh the panel
                        BusArrivalAlertClient.checkSchedule(getContext(), schedule1, scheduleData -> renderAlarmPanel(getView(), scheduleData, true));
                    } catch (Exception ex1) {
                        Logger.error(ex1);
                    }
                });
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }
}
