/*
 * Edits a journey's schedule, held as a JSON string with an optional "days" array and an optional
 * "startTime"/"endTime" pair, in a full-width dialog. onCreateView first parses the incoming
 * string into the day flags, the two enable switches and the start and end times. It then binds
 * the switches, day rows, time pickers and buttons to that shared state. Each UI action writes
 * straight into these fields, and the Update button reads them back through getSchedule, which
 * checks them and rebuilds the JSON. The new string goes to the caller through
 * OnJourneySchedulerUpdateListener and the dialog then closes itself, while Cancel only closes it.
 */
package com.lorvavex.mybuskaki.ui.dialogs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.util.Logger;
import com.lorvavex.mybuskaki.util.SnackbarHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class JourneyScheduleDialog extends DialogFragment {
    /**
     * Schedule JSON given by the caller; when null, the dialog opens with no days ticked, both
     * switches off and the full-day time defaults.
     */
    private String schedule;
    private OnJourneySchedulerUpdateListener listener;

    /**
     * 12-hour pattern with an AM/PM marker, used both to show and to store times, so 13:05 is
     * written as "01:05PM"; reading and writing must keep the same pattern.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mma");
    /**
     * One flag per selectable day: indexes 0 to 6 are Mon to Sun and 7 is PH, matching the order
     * of the view id arrays and of the names in getSchedule.
     */
    private final boolean[] daySchedule = new boolean[8];
    private boolean dayScheduleEnabled;
    private boolean timeScheduleEnabled;
    /**
     * Times of day picked by the user; only the hour and minute are shown or saved.
     */
    private Date startTime;
    private Date endTime;

    /**
     * No-argument constructor for framework re-creation; schedule and listener stay null, so the
     * dialog opens with defaults and Update tells no one.
     */
    public JourneyScheduleDialog() {
    }

    public JourneyScheduleDialog(String schedule, OnJourneySchedulerUpdateListener listener) {
        this.schedule = schedule;
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_journey_schedule, container, false);
        // The defaults cover the whole day, 00:00 to 23:59, and stay in place when the schedule
        // has no time range.
        Calendar instance = Calendar.getInstance();
        instance.set(Calendar.HOUR_OF_DAY, 0);
        instance.set(Calendar.MINUTE, 0);
        startTime = instance.getTime();
        instance.set(Calendar.HOUR_OF_DAY, 23);
        instance.set(Calendar.MINUTE, 59);
        endTime = instance.getTime();
        if (this.schedule != null) {
            try {
                JSONObject schedule = new JSONObject(this.schedule);
                // The days switch is on whenever the key exists; day names other than the eight
                // below set no flag.
                dayScheduleEnabled = schedule.has("days");
                if (dayScheduleEnabled) {
                    JSONArray jsonArray = schedule.getJSONArray("days");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        switch (jsonArray.getString(i)) {
                            case "Mon":
                                daySchedule[0] = true;
                                break;
                            case "Tue":
                                daySchedule[1] = true;
                                break;
                            case "Wed":
                                daySchedule[2] = true;
                                break;
                            case "Thu":
                                daySchedule[3] = true;
                                break;
                            case "Fri":
                                daySchedule[4] = true;
                                break;
                            case "Sat":
                                daySchedule[5] = true;
                                break;
                            case "Sun":
                                daySchedule[6] = true;
                                break;
                            case "PH":
                                daySchedule[7] = true;
                                break;
                        }
                    }
                }
                // A time range counts only when both keys are present; a single key leaves the
                // time switch off and the defaults in place.
                timeScheduleEnabled = schedule.has("startTime") && schedule.has("endTime");
                if (timeScheduleEnabled) {
                    startTime = timeFormat.parse(schedule.getString("startTime"));
                    endTime = timeFormat.parse(schedule.getString("endTime"));
                }
            } catch (Exception ex) {
                // A malformed string is only logged; fields set before the failure keep their
                // values and the dialog still opens.
                Logger.error(ex);
            }
        }

        SwitchCompat daySwitch = view.findViewById(R.id.day_switch);
        // setChecked runs before the listener is attached, so the listener does not fire here and
        // the first row visibility has to be set by hand below.
        daySwitch.setChecked(dayScheduleEnabled);
        daySwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            dayScheduleEnabled = b;
            if (b) {
                view.findViewById(R.id.day_schedule_1).setVisibility(View.VISIBLE);
                view.findViewById(R.id.day_schedule_2).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.day_schedule_1).setVisibility(View.GONE);
                view.findViewById(R.id.day_schedule_2).setVisibility(View.GONE);
            }
        });
        if (!dayScheduleEnabled) {
            view.findViewById(R.id.day_schedule_1).setVisibility(View.GONE);
            view.findViewById(R.id.day_schedule_2).setVisibility(View.GONE);
        }
        // Day label and check mark ids, in the same index order as daySchedule.
        int[] daysId = {R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday, R.id.saturday, R.id.sunday, R.id.public_holiday};
        int[] checkId = {R.id.monday_checkbox, R.id.tuesday_checkbox, R.id.wednesday_checkbox, R.id.thursday_checkbox, R.id.friday_checkbox, R.id.saturday_checkbox, R.id.sunday_checkbox, R.id.public_holiday_checkbox};
        for (int i = 0; i < daysId.length; i++) {
            TextView day = view.findViewById(daysId[i]);
            ImageView check = view.findViewById(checkId[i]);
            // Copy of the loop index for the lambda, which needs an effectively final value.
            int index = i;
            day.setOnClickListener(v -> {
                daySchedule[index] = !daySchedule[index];
                if (daySchedule[index]) {
                    check.setVisibility(View.VISIBLE);
                } else {
                    check.setVisibility(View.GONE);
                }
            });
            if (daySchedule[i]) {
                check.setVisibility(View.VISIBLE);
            } else {
                check.setVisibility(View.GONE);
            }
        }

        SwitchCompat timeSwitch = view.findViewById(R.id.time_switch);
        timeSwitch.setChecked(timeScheduleEnabled);
        timeSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            timeScheduleEnabled = b;
            if (b) {
                view.findViewById(R.id.time_schedule_1).setVisibility(View.VISIBLE);
                view.findViewById(R.id.time_schedule_2).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.time_schedule_1).setVisibility(View.GONE);
                view.findViewById(R.id.time_schedule_2).setVisibility(View.GONE);
            }
        });
        if (!timeScheduleEnabled) {
            view.findViewById(R.id.time_schedule_1).setVisibility(View.GONE);
            view.findViewById(R.id.time_schedule_2).setVisibility(View.GONE);
        }

        // These TextViews hide the Date fields of the same names, so the fields are reached
        // through this or the outer class reference.
        TextView startTime = view.findViewById(R.id.start_time);
        TextView endTime = view.findViewById(R.id.end_time);
        startTime.setText(timeFormat.format(this.startTime));
        startTime.setOnClickListener(v -> {
            try {
                Calendar time = Calendar.getInstance();
                time.setTime(this.startTime);
                // The picker opens at the stored hour and minute; passing false for the 24-hour
                // view keeps it in the same 12-hour style as timeFormat.
                new TimePickerDialog(getContext(), (view1, hour, minute) -> {
                    Calendar hourAndMinute = Calendar.getInstance();
                    hourAndMinute.set(Calendar.HOUR_OF_DAY, hour);
                    hourAndMinute.set(Calendar.MINUTE, minute);
                    this.startTime = hourAndMinute.getTime();
                    startTime.setText(timeFormat.format(this.startTime));
                }, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), false).show();
            } catch (Exception ignored) {

            }
        });
        endTime.setText(timeFormat.format(this.endTime));
        // Same flow as the start time, written as an anonymous class whose view parameter hides
        // the outer view variable.
        endTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Calendar time = Calendar.getInstance();
                    time.setTime(JourneyScheduleDialog.this.endTime);
                    new TimePickerDialog(getContext(), (view1, hour, minute) -> {
                        Calendar hourAndMinute = Calendar.getInstance();
                        hourAndMinute.set(Calendar.HOUR_OF_DAY, hour);
                        hourAndMinute.set(Calendar.MINUTE, minute);
                        JourneyScheduleDialog.this.endTime = hourAndMinute.getTime();
                        endTime.setText(timeFormat.format(JourneyScheduleDialog.this.endTime));
                    }, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), false).show();
                } catch (Exception ignored) {

                }
            }
        });

        Button updateButton = view.findViewById(R.id.update_button);
        Button cancelButton = view.findViewById(R.id.cancel_button);
        // getSchedule returns null when a check fails or building throws, so the dialog stays open
        // for the user to correct the input.
        updateButton.setOnClickListener(v -> {
            String schedule = getSchedule();
            if (schedule != null) {
                if (listener != null) {
                    listener.onJourneyScheduleUpdate(schedule);
                }
                dismiss();
            }
        });
        cancelButton.setOnClickListener(v -> dismiss());

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the title bar; requestFeature has to run before the dialog's content is set,
        // which is why it happens in onCreateDialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Sizing is applied in onStart, once the dialog exists, to stretch it to full width
            // with its height fitted to the content; clearing the window background leaves only
            // the layout's own drawing.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(null);
        }
    }

    /**
     * Builds the schedule JSON from the current state, e.g. Mon and Fri ticked with 07:00AM to
     * 09:30AM gives days ["Mon","Fri"], startTime "07:00AM" and endTime "09:30AM". It shows a
     * message and returns null if the days switch is on with no day ticked or the start is not
     * before the end. A switch that is off leaves its keys out.
     */
    private String getSchedule() {
        try {
            JSONObject schedule = new JSONObject();
            if (dayScheduleEnabled) {
                JSONArray jsonArray = new JSONArray();
                // These names must match those parsed in onCreateView, so that a saved schedule
                // reads back the same way.
                String[] days = new String[]{"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun", "PH"};
                boolean selectADay = false;
                for (int i = 0; i < days.length; i++) {
                    if (daySchedule[i]) {
                        selectADay = true;
                        jsonArray.put(days[i]);
                    }
                }
                if (!selectADay) {
                    SnackbarHelper.show(getView(), R.string.msg_select_a_day);
                    return null;
                }
                schedule.put("days", jsonArray);
            }
            if (timeScheduleEnabled) {
                // compare time of day only, the dates of parsed and picked times differ
                if (timeFormat.parse(timeFormat.format(startTime)).getTime() >= timeFormat.parse(timeFormat.format(endTime)).getTime()) {
                    // Equal start and end times also end up here, because the check uses >=, e.g.
                    // 09:00AM to 09:00AM.
                    SnackbarHelper.show(getView(), R.string.msg_incorrect_time);
                    return null;
                }
                schedule.put("startTime", timeFormat.format(startTime));
                schedule.put("endTime", timeFormat.format(endTime));
            }
            return schedule.toString();
        } catch (Exception ex) {
            Logger.error(ex);
        }
        return null;
    }

    /**
     * Gets the rebuilt schedule JSON string after a successful update.
     */
    public interface OnJourneySchedulerUpdateListener {
        void onJourneyScheduleUpdate(String schedule);
    }
}
