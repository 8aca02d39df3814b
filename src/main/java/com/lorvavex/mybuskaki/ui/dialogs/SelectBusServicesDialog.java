/*
 * Shows a grid of bus services for one stop, built by BusServiceSelectionListAdapter from the stop
 * id and the service list passed in, and reports the services the user picked. Apply dismisses the
 * dialog and hands the adapter's selected service numbers to the listener; Cancel only dismisses.
 * The window has no title bar, takes the full width and wraps its height.
 */
package com.lorvavex.mybuskaki.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.ui.views.GridView;

import java.util.List;

public class SelectBusServicesDialog extends DialogFragment {

    private String busStopId;
    private List<String> busServices;
    private BusServiceSelectionListAdapter adapter;
    private OnBusServicesSelectListener listener;

    /**
     * The framework uses this constructor when it recreates the fragment; busStopId, busServices
     * and listener then stay null, so Apply skips the callback.
     */
    public SelectBusServicesDialog() {

    }

    public SelectBusServicesDialog(String busStopId, List<String> services, OnBusServicesSelectListener listener) {
        this.busStopId = busStopId;
        this.busServices = services;
        this.listener = listener;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.dialog_select_bus_services, container, false);
        GridView busServiceSelection = rootView.findViewById(R.id.bus_service_selection);
        Button applyButton = rootView.findViewById(R.id.apply_button);
        Button cancelButton = rootView.findViewById(R.id.cancel_button);

        adapter = new BusServiceSelectionListAdapter(getContext(), busStopId, busServices);

        busServiceSelection.setAdapter(adapter);
        applyButton.setOnClickListener(view -> {
            // The selection is read from the adapter after dismiss is called, so it reflects what
            // the grid held at the moment Apply was pressed.
            dismiss();
            if(listener != null) {
                listener.onBusServicesSelect(adapter.getSelectedBusServiceNumbers());
            }
        });
        cancelButton.setOnClickListener(view -> dismiss());

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before the dialog's content is set, which is why it happens
        // here rather than in onStart.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(null);
        }
    }

    // interface
    public interface OnBusServicesSelectListener {
        void onBusServicesSelect(List<String> selectedBusServices);
    }
}
