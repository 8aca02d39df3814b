/*
 * A dialog lists the journeys a given bus stop can be added to and passes the chosen journey's ID
 * to the listener. Its "new journey" button opens a CreateJourneyDialog, which reports the new
 * journey's ID to the same listener, and then closes this dialog. The list is loaded once, when
 * the view is created, from Journey.getJourneysToAddBusStop using the stop ID given to the
 * constructor. Like the other dialogs here, it has no title and a fixed size.
 */
package com.lorvavex.mybuskaki.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.Journey;
import com.lorvavex.mybuskaki.domain.JourneySummary;
import com.lorvavex.mybuskaki.ui.journey.journeylist.JourneyListAdapter;
import com.lorvavex.mybuskaki.util.MetricHelper;

import java.util.List;

public class SelectJourneyDialog extends DialogFragment {
    public interface OnJourneySelectListener {
        void onJourneySelect(String journeyId);
    }

    private JourneyListAdapter adapter;
    private ListView journeyList;
    private OnJourneySelectListener listener;
    private String busStopIdToAdd;

    /**
     * The framework uses this public no-argument constructor when it recreates the fragment.
     */
    public SelectJourneyDialog() {
    }

    public SelectJourneyDialog(String busStopIdToAdd, OnJourneySelectListener listener) {
        this.listener = listener;
        this.busStopIdToAdd = busStopIdToAdd;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_select_journey, container, false);
        this.journeyList = view.findViewById(R.id.journey_list);
        // The list is built once. Journeys created while the dialog is open do not appear until it
        // is opened again.
        List<JourneySummary> journeys = Journey.getJourneysToAddBusStop(this.getContext(), this.busStopIdToAdd);
        this.adapter = new JourneyListAdapter(this.getContext(), journeys, new JourneyListAdapter.OnJourneySelectListener() {
            @Override
            public void onJourneySelect(JourneySummary journey) {
                // The dialog is dismissed before the listener runs, so the listener may open a new
                // dialog without this one still showing.
                SelectJourneyDialog.this.dismiss();
                SelectJourneyDialog.this.listener.onJourneySelect(journey.getId());
            }
        });
        this.journeyList.setAdapter(this.adapter);

        Button newJourneyButton = view.findViewById(R.id.new_journey_button);
        newJourneyButton.setOnClickListener(v -> {
            // The new dialog is shown on the parent fragment manager, so it does not depend on
            // this dialog, which is dismissed right after.
            CreateJourneyDialog dialog = new CreateJourneyDialog((journeyId) -> this.listener.onJourneySelect(journeyId));
            dialog.show(this.getParentFragmentManager(), "createJourneyDialog");
            this.dismiss();
        });

        Button cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener((View v) -> dismiss());

        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * The window is full width and a fixed 500 dp tall.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = this.getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = MetricHelper.dipToPixel(this.getContext(), 500);
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(null);
        }
    }
}
