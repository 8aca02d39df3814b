/*
 * A dialog fragment showing one bus stop's title and id above a list filled by RoadIndexAdapter,
 * which is given this fragment, the stop id and the activity's AppViewModel. The stop comes only
 * from the constructor and is not saved, so a fragment recreated by Android shows blank text and
 * no list.
 */
package com.lorvavex.mybuskaki.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.util.MetricHelper;
import com.lorvavex.mybuskaki.viewmodel.AppViewModel;

/**
 * Shows the road index of a bus stop: the regions, roads and stops reachable from it. The list
 * itself is built by RoadIndexAdapter.
 */
@SuppressLint("ValidFragment")
public class RoadIndexDialog extends DialogFragment {

    /**
     * Null when built with the no-argument constructor; the list is then left empty.
     */
    private BusStop busStop;

    public RoadIndexDialog() {
    }

    public RoadIndexDialog(BusStop busStop) {
        this.busStop = busStop;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.dialog_road_index, container, false);
        final TextView busStopTitle = view.findViewById(R.id.bus_stop_title);
        final TextView busStopId = view.findViewById(R.id.bus_stop_id);

        if (busStop != null) {
            busStopTitle.setText(busStop.getTitle());
            busStopId.setText(busStop.getBusStopId());

            // The adapter reads the context in its constructor, which is why it is built here,
            // once this fragment is attached.
            final RoadIndexAdapter adapter = new RoadIndexAdapter(this, busStop.getBusStopId());
            // The view model is obtained from the hosting activity through AppViewModel.get and
            // set on the adapter before the list receives it.
            adapter.setViewModel(AppViewModel.get(requireActivity()));
            final ListView regions = view.findViewById(R.id.regions);
            regions.setAdapter(adapter);
        } else {
            // Empty text is set for both fields and no adapter is attached, so the list shows no
            // rows.
            busStopTitle.setText("");
            busStopId.setText("");
        }
        final Button closeButton = view.findViewById(R.id.close_button);
        // Closing goes through dismiss, the one close action wired in code.
        closeButton.setOnClickListener((view1) -> dismiss());

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Requested while building the dialog, before content is set, as requestFeature requires.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        // Null when the fragment is not shown as a dialog; the layout then stays as inflated.
        if (dialog != null) {

            // Full width, 500 dp tall converted to pixels.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, MetricHelper.dipToPixel(getContext(), 500));
            dialog.getWindow().setBackgroundDrawable(null);
        }
    }
}
