/*
 * Shows a tabbed view of arrival, schedule and route pages for one service at one stop, with
 * optional buttons to set an alert or start journey tracking. The mode bit set decides both which
 * pages BusArrivalPagerAdapter builds and whether the alert and track buttons appear. Bus plate
 * clicks and dismissal go back to the host through BusArrivalDialogListener, and tracking goes
 * through MainActivity. Stop, service and mode are saved as ids and values, then rebuilt in
 * onCreate.
 */
package com.lorvavex.mybuskaki.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.lorvavex.mybuskaki.MainActivity;
import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.BusService;
import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.domain.Preferences;
import com.lorvavex.mybuskaki.track.JourneyTrackerClient;
import com.lorvavex.mybuskaki.track.JourneyTrackerInfo;
import com.lorvavex.mybuskaki.ui.views.BusPlateView;
import com.lorvavex.mybuskaki.util.MetricHelper;
import com.google.android.material.tabs.TabLayout;

public class BusArrivalDialog extends DialogFragment {

    /**
     * Bit flags combined with |: the first three select pager pages, while MODE_ALERT and
     * MODE_TRACK only control buttons. MODE_ALL, 0x1F, sets all five bits.
     */
    public static final int MODE_ARRIVAL = 0x01;
    public static final int MODE_SCHEDULE = 0x02;
    public static final int MODE_SCHEDULE_ONLY = 0x02;
    public static final int MODE_ROUTE = 0x04;
    public static final int MODE_ALL = 0x1F;
    /**
     * Equals 0x06, which gives schedule and route pages without the arrival page.
     */
    public static final int MODE_SCHEDULE_AND_ROUTE = MODE_SCHEDULE | MODE_ROUTE;
    public static final int MODE_ALERT = 0x08;
    public static final int MODE_TRACK = 0x10;

    private BusStop busStop;
    private BusService busService;
    /**
     * The adapter reads the page bits, and onCreateView reads the alert and track bits.
     */
    private int mode;
    /**
     * Must be set, because onDismiss and the bus plate click call it without a null check.
     */
    private BusArrivalDialogListener listener;

    public BusArrivalDialog() {
    }

    public BusArrivalDialog(BusStop busStop, BusService busService, int mode, BusArrivalDialogListener listener) {
        this.busStop = busStop;
        this.busService = busService;
        this.mode = mode;
        this.listener = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString("busStopId", busStop.getBusStopId());
        savedInstanceState.putString("serviceNumber", busService.getServiceNumber());
        savedInstanceState.putString("direction", busService.getDirection());
        savedInstanceState.putInt("visit", busService.getVisit());
        savedInstanceState.putInt("mode", mode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Rebuilds the objects from their ids through DataMall, then restores direction, visit
            // and mode.
            busStop = DataMall.getBusStop(getContext(), savedInstanceState.getString("busStopId"));
            busService = DataMall.getBusService(getContext(), savedInstanceState.getString("serviceNumber"));
            busService.setDirection(savedInstanceState.getString("direction"));
            busService.setVisit(savedInstanceState.getInt("visit"));
            mode = savedInstanceState.getInt("mode");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.dialog_bus_arrival, container, false);

        // The adapter uses this dialog's child fragment manager, so the page fragments belong to
        // this dialog.
        BusArrivalPagerAdapter pagerAdapter = new BusArrivalPagerAdapter(this, busStop, busService, mode);
        ViewPager pager = rootView.findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        TabLayout tabLayout = rootView.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);

        BusPlateView busPlate = rootView.findViewById(R.id.bus_plate);
        TextView titleTextView = rootView.findViewById(R.id.title);
        busPlate.setBusService(busService, false, false);
        titleTextView.setText(String.format(getString(R.string.msg_at_n_towards_m),
                busStop.getTitle(), busService.getDestination(getContext(), busService.getDirection(), busStop.getBusStopId(), busService.getVisit())));
        busPlate.setOnClickListener(v -> {
            // Dismisses first, then hands the service to the listener.
            dismiss();
            listener.onBusServiceSelect(busService);
        });

        Button setAlertButton = rootView.findViewById(R.id.alert_button);
        if ((mode & MODE_ALERT) != 0) {
            setAlertButton.setVisibility(View.VISIBLE);
            setAlertButton.setOnClickListener(v -> {
                        // Shown on the parent fragment manager because this dialog is dismissed
                        // right after, and its child fragments go with it.
                        new BusAlertDialog(busStop, busService).show(getParentFragmentManager(), "alertDialog");
                        dismiss();
                    }
            );
        } else {
            setAlertButton.setVisibility(View.GONE);
        }

        Button trackButton = rootView.findViewById(R.id.track_button);
        // Needs both the MODE_TRACK bit and the location tracking preference.
        if ((mode & MODE_TRACK) != 0 && Preferences.isLocationTrackingEnabled(getContext())) {
            trackButton.setVisibility(View.VISIBLE);
            trackButton.setOnClickListener(v ->
                    JourneyTrackerClient.fetchTrackerInfo(getContext(), trackerInfo -> {
                        // Non-null info means a journey is already being tracked, so the user must
                        // confirm before it is cancelled and replaced.
                        if (trackerInfo != null) {
                            new ConfirmationDialog(getString(R.string.msg_abort_current_tracking_prompt), () -> {
                                JourneyTrackerClient.cancelMonitor(getContext());
                                track();
                                dismiss();
                            }).show(getChildFragmentManager(), "confirmationDialog");
                        } else {
                            track();
                            dismiss();
                        }
                    }));
        } else {
            trackButton.setVisibility(View.GONE);
        }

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
            // Taller than the other dialogs, at 500 dp, to make room for the tabs and pager.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, MetricHelper.dipToPixel(getContext(), 500));
            dialog.getWindow().setBackgroundDrawable(null);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, including those from the plate, alert and track buttons.
        listener.onDismiss();
    }

    /**
     * Requires the host activity to be MainActivity, since the cast fails otherwise; the tracker
     * info uses this stop as the journey's starting point.
     */
    private void track() {
        ((MainActivity) getActivity()).startJourneyTrackingAndNavigateToTrackDetails(
                JourneyTrackerInfo.fromSourceBusStop(getContext(), busService.getServiceNumber(), busService.getDirection(), busStop.getBusStopId(), busService.getVisit()));
    }

    public interface BusArrivalDialogListener {
        void onBusServiceSelect(BusService busService);
        void onDismiss();
    }

}
