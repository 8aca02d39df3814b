/*
 * Renders the schedule card for one bus service: up to three operating-hours rows and four
 * frequency bands, with the band for the current time of day in bold. The stop, service number,
 * direction and visit come from the fragment arguments or, if there are none, from saved state.
 * When there is no stop id, the fragment follows the service number published by the activity-wide
 * AppViewModel and redraws on each change. Every redraw goes through setView, which fetches a
 * BusServiceInfo from DataMall and rewrites each row's text, visibility and typeface, so repeated
 * calls leave no stale styling.
 */
package com.lorvavex.mybuskaki.ui.guide.busservice;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.BusServiceInfo;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.domain.HighlightedList;
import com.lorvavex.mybuskaki.util.TimeHelper;
import com.lorvavex.mybuskaki.viewmodel.AppViewModel;

import java.util.Calendar;

public class BusServiceScheduleFragment extends Fragment {

    /**
     * A null busStopId selects the service-wide lookup in setView, and it makes onViewCreated
     * follow the view model's service number.
     */
    private String busStopId;
    private String serviceNumber;
    private String direction;
    /**
     * Used only by the per-stop DataMall lookup; it stays 0 when no bundle holds KEY_VISIT,
     * because getInt defaults to 0.
     */
    private int visit;

    private AppViewModel viewModel;

    private static final String KEY_BUS_STOP_ID = "busStopId";
    private static final String KEY_SERVICE_NUMBER = "serviceNumber";
    private static final String KEY_DIRECTION = "direction";
    private static final String KEY_VISIT = "visit";

    /**
     * Stores the four values in the arguments bundle so they survive when the framework recreates
     * the fragment through its no-argument constructor.
     */
    public static BusServiceScheduleFragment newInstance(String busStopId, String serviceNumber, String direction, int visit) {
        BusServiceScheduleFragment fragment = new BusServiceScheduleFragment();
        Bundle args = new Bundle();
        args.putString(KEY_BUS_STOP_ID, busStopId);
        args.putString(KEY_SERVICE_NUMBER, serviceNumber);
        args.putString(KEY_DIRECTION, direction);
        args.putInt(KEY_VISIT, visit);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Arguments take precedence, and the saved bundle is read only when there are none; it
        // holds the same keys that onSaveInstanceState writes. With neither bundle, every field
        // stays null or 0.
        if (args == null) args = savedInstanceState;

        if (args != null) {
            busStopId = args.getString(KEY_BUS_STOP_ID);
            serviceNumber = args.getString(KEY_SERVICE_NUMBER);
            direction = args.getString(KEY_DIRECTION);
            visit = args.getInt(KEY_VISIT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide_bus_service_schedule, container, false);
        // The first draw happens here, before the view model is fetched; setView reads only the
        // fields and DataMall, so it needs nothing set up in onViewCreated.
        setView(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewModel = AppViewModel.get(requireActivity());

        // Only the service-wide mode listens for changes, and a fragment bound to a stop keeps the
        // service it was created with. The observer is tied to the view lifecycle, so it stops
        // when the view is destroyed.
        if (busStopId == null) {
            viewModel.getServiceNumber().observe(getViewLifecycleOwner(), serviceNumber -> {
                this.serviceNumber = serviceNumber;
                // getView() may return null here; setView does nothing in that case.
                setView(getView());
            });
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current serviceNumber, which in service-wide mode may be the latest value from
        // the view model rather than the one first passed in.
        outState.putString(KEY_BUS_STOP_ID, busStopId);
        outState.putString(KEY_SERVICE_NUMBER, serviceNumber);
        outState.putString(KEY_DIRECTION, direction);
        outState.putInt(KEY_VISIT, visit);
    }

    private void setView(View currentView) {
        if (currentView != null) {

            // Uses the stop-specific lookup when a stop id exists, and otherwise the service-level
            // lookup, which takes no visit.
            final BusServiceInfo busServiceInfo = busStopId != null ?
                    DataMall.getBusServiceInfo(getActivity(), busStopId, serviceNumber, direction, visit) :
                    DataMall.getBusServiceInfo(getActivity(), serviceNumber, direction);

            final TableRow[] operatingHoursRows = new TableRow[] {
                    currentView.findViewById(R.id.operating_hours_row1),
                    currentView.findViewById(R.id.operating_hours_row2),
                    currentView.findViewById(R.id.operating_hours_row3)
            };
            final TextView[] operatingHoursLabels = new TextView[] {
                    currentView.findViewById(R.id.operating_hours_label1),
                    currentView.findViewById(R.id.operating_hours_label2),
                    currentView.findViewById(R.id.operating_hours_label3)
            };
            final TextView[] operatingHoursValues = new TextView[] {
                    currentView.findViewById(R.id.operating_hours_value1),
                    currentView.findViewById(R.id.operating_hours_value2),
                    currentView.findViewById(R.id.operating_hours_value3)
            };

            // The layout has exactly three operating-hours rows. Labels and values are read at the
            // same index, so the summary must keep both lists the same length. Entries past the
            // third are not shown, and rows with no entry are hidden. Example: two labels with
            // highlightedIndex 1 shows rows 0 and 1, bolds row 1 and hides row 2.
            final HighlightedList operatingHoursSummary = busServiceInfo.getOperatingHoursSummary(getContext());
            for (int i = 0; i < 3; i++) {
                if (i < operatingHoursSummary.labels.size()) {
                    operatingHoursRows[i].setVisibility(View.VISIBLE);
                    String label = operatingHoursSummary.labels.get(i);
                    String value = operatingHoursSummary.values.get(i);
                    operatingHoursLabels[i].setText(label);
                    operatingHoursValues[i].setText(value);
                    if (operatingHoursSummary.highlightedIndex == i) {
                        operatingHoursLabels[i].setTypeface(null, Typeface.BOLD);
                        operatingHoursValues[i].setTypeface(null, Typeface.BOLD);
                    }
                    else {
                        // Resetting to NORMAL is needed because setView runs again on the same
                        // views; without it, a row bolded on an earlier draw would stay bold.
                        operatingHoursLabels[i].setTypeface(null, Typeface.NORMAL);
                        operatingHoursValues[i].setTypeface(null, Typeface.NORMAL);
                    }
                }
                else {
                    operatingHoursRows[i].setVisibility(View.GONE);
                }
            }

            final View amPeekRow = currentView.findViewById(R.id.operating_freq_row1);
            final View amOffPeekRow = currentView.findViewById(R.id.operating_freq_row2);
            final View pmPeekRow = currentView.findViewById(R.id.operating_freq_row3);
            final View pmOffPeekRow = currentView.findViewById(R.id.operating_freq_row4);
            final TextView operatingAmPeekFreqLabel = currentView.findViewById(R.id.label_freq_am_peek);
            final TextView operatingAmOffPeekFreqLabel = currentView.findViewById(R.id.label_freq_am_off_peek);
            final TextView operatingPmPeekFreqLabel = currentView.findViewById(R.id.label_freq_pm_peek);
            final TextView operatingPmOffPeekFreqLabel = currentView.findViewById(R.id.label_freq_pm_off_peek);
            final TextView operatingAmPeekFreqValue = currentView.findViewById(R.id.freq_am_peek);
            final TextView operatingAmOffPeekFreqValue = currentView.findViewById(R.id.freq_am_off_peek);
            final TextView operatingPmPeekFreqValue = currentView.findViewById(R.id.freq_pm_peek);
            final TextView operatingPmOffPeekFreqValue = currentView.findViewById(R.id.freq_pm_off_peek);

            // Only the hour and minute are used, so the bands below ignore the date and the day of
            // the week.
            final Calendar now = Calendar.getInstance();
            now.setTime(TimeHelper.getCurrentTime());
            final int hourOfDay = now.get(Calendar.HOUR_OF_DAY);
            final int minute = now.get(Calendar.MINUTE);

            final String amPeekFreq = BusServiceInfo.formatFrequencyForDisplay(busServiceInfo.getAmPeekFrequency());
            final String amOffPeekFreq = BusServiceInfo.formatFrequencyForDisplay(busServiceInfo.getAmOffPeekFrequency());
            final String pmPeekFreq = BusServiceInfo.formatFrequencyForDisplay(busServiceInfo.getPmPeekFrequency());
            final String pmOffPeekFreq = BusServiceInfo.formatFrequencyForDisplay(busServiceInfo.getPmOffPeekFrequency());

            // An empty formatted string means the band has no frequency, so its row is hidden and
            // its value text is left as it was.
            if (!amPeekFreq.equals("")) {
                operatingAmPeekFreqValue.setText(amPeekFreq);
                amPeekRow.setVisibility(View.VISIBLE);
            }
            else {
                amPeekRow.setVisibility(View.GONE);
            }
            if (!amOffPeekFreq.equals("")) {
                operatingAmOffPeekFreqValue.setText(amOffPeekFreq);
                amOffPeekRow.setVisibility(View.VISIBLE);
            }
            else {
                amOffPeekRow.setVisibility(View.GONE);
            }
            if (!pmPeekFreq.equals("")) {
                operatingPmPeekFreqValue.setText(pmPeekFreq);
                pmPeekRow.setVisibility(View.VISIBLE);
            }
            else {
                pmPeekRow.setVisibility(View.GONE);
            }
            if (!pmOffPeekFreq.equals("")) {
                operatingPmOffPeekFreqValue.setText(pmOffPeekFreq);
                pmOffPeekRow.setVisibility(View.VISIBLE);
            }
            else {
                pmOffPeekRow.setVisibility(View.GONE);
            }

            // AM peak runs from 06:30 to 08:30 inclusive. Example: at 08:30 both halves pass (hour
            // 8, minute 30 ≤ 30), so the band is bold; at 08:31 the second half fails and the time
            // falls to the off-peak test below.
            if ((hourOfDay > 6 || (hourOfDay == 6 && minute >= 30)) && (hourOfDay < 8 || (hourOfDay == 8 && minute <= 30))) {
                operatingAmPeekFreqValue.setTypeface(null, Typeface.BOLD);
                operatingAmPeekFreqLabel.setTypeface(null, Typeface.BOLD);
            } else {
                operatingAmPeekFreqValue.setTypeface(null, Typeface.NORMAL);
                operatingAmPeekFreqLabel.setTypeface(null, Typeface.NORMAL);
            }

            // AM off-peak runs from 08:31 through 16:59, since hour 17 fails hourOfDay < 17.
            // Together with the test above, no time from 06:30 to 16:59 makes both bands bold.
            if ((hourOfDay > 8 || (hourOfDay == 8 && minute > 30)) && (hourOfDay < 17)) {
                operatingAmOffPeekFreqValue.setTypeface(null, Typeface.BOLD);
                operatingAmOffPeekFreqLabel.setTypeface(null, Typeface.BOLD);
            } else {
                operatingAmOffPeekFreqValue.setTypeface(null, Typeface.NORMAL);
                operatingAmOffPeekFreqLabel.setTypeface(null, Typeface.NORMAL);
            }

            // PM peak covers 17:00 to 18:59; minutes are not checked.
            if (hourOfDay >= 17 && hourOfDay < 19) {
                operatingPmPeekFreqValue.setTypeface(null, Typeface.BOLD);
                operatingPmPeekFreqLabel.setTypeface(null, Typeface.BOLD);
            } else {
                operatingPmPeekFreqValue.setTypeface(null, Typeface.NORMAL);
                operatingPmPeekFreqLabel.setTypeface(null, Typeface.NORMAL);
            }

            // PM off-peak runs from 19:00 until the last bus timing: overLastBusTiming counts
            // 06:00 to 18:59 as over, so the band is not bold during the day.
            if (!busServiceInfo.overLastBusTiming()) {
                // The weight of this band comes from BusServiceInfo, not from the hour and minute
                // read above.
                operatingPmOffPeekFreqValue.setTypeface(null, Typeface.BOLD);
                operatingPmOffPeekFreqLabel.setTypeface(null, Typeface.BOLD);
            } else {
                operatingPmOffPeekFreqValue.setTypeface(null, Typeface.NORMAL);
                operatingPmOffPeekFreqLabel.setTypeface(null, Typeface.NORMAL);
            }
        }
    }
}
