/*
 * Presents a dialog for choosing one bus service, browsed as a full list, by region, by terminal
 * or by keyword search through a GuideSearchPanelView. The panel's links call showView, which
 * records the mode and reloads the shared BusServiceListAdapter from DataMall, while typed
 * keywords search that same adapter. A back-button level in AppViewModel ties the Back key to the
 * search panel: the key listener set in onResume resets the level to 0, and the observer from
 * onViewCreated then closes the search if search mode is active. Choosing a service dismisses the
 * dialog and forwards the service to the listener given at construction.
 */
package com.lorvavex.mybuskaki.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.BusService;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.ui.guide.busservicelist.BusServiceListAdapter;
import com.lorvavex.mybuskaki.ui.views.GuideSearchPanelView;
import com.lorvavex.mybuskaki.util.MetricHelper;
import com.lorvavex.mybuskaki.viewmodel.AppViewModel;

public class SelectBusServiceDialog extends DialogFragment {
    static final int VIEW_NONE = 0;
    static final int VIEW_SERVICES = 1;
    static final int VIEW_REGIONS = 2;
    static final int VIEW_TERMINALS = 3;
    static final int VIEW_SEARCH = 4;

    /**
     * Mode last chosen through showView; it stays VIEW_NONE until the first link click, and
     * onResume uses that to open search by default.
     */
    private int currentView = VIEW_NONE;

    private View noResult;
    private GuideSearchPanelView searchPanel;
    private BusServiceListAdapter adapter;
    private ListView serviceList;
    private OnBusServiceSelectListener listener;
    private AppViewModel viewModel;

    /**
     * The framework uses this constructor when it recreates the fragment, leaving listener null,
     * which is why the select handler checks it.
     */
    public SelectBusServiceDialog() {

    }

    public SelectBusServiceDialog(OnBusServiceSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.dialog_select_bus_service, container, false);
        serviceList = rootView.findViewById(R.id.bus_service_list);

        adapter = new BusServiceListAdapter(getContext(), new BusServiceListAdapter.OnBusServiceSelectListener() {
            @Override
            public void onBusServiceSelect(BusService service) {
                // Dismisses before calling back, so the listener runs with the dialog already
                // closing.
                dismiss();
                if(listener != null) {
                    listener.onBusServiceSelect(service);
                }
            }
        });

        serviceList.setAdapter(adapter);

        noResult = rootView.findViewById(R.id.no_result);
        noResult.setVisibility(View.GONE);

        searchPanel = rootView.findViewById(R.id.search_panel);
        searchPanel.setGuideView(false);

        searchPanel.onServicesLinkClicked(() -> {
            showView(VIEW_SERVICES);
        });
        searchPanel.onRegionsLinkClicked(() -> {
            showView(VIEW_REGIONS);
        });
        searchPanel.onTerminalsLinkClicked(() -> {
            showView(VIEW_TERMINALS);
        });
        // Search mode loads nothing by itself; the adapter is emptied until keywords arrive.
        searchPanel.onSearchButtonClicked(() -> {
            showView(VIEW_SEARCH);
            adapter.clear();
        });
        // An empty keyword string clears the list rather than searching; the no-result note then
        // follows the adapter count, so it shows whenever the adapter reports no rows.
        searchPanel.onSearchKeywordsEntered((keywords) -> {
            if(keywords.equals("")) adapter.clear();
            else adapter.search(keywords);
            noResult.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
        });

        Button cancel = rootView.findViewById(R.id.cancel_button);
        cancel.setOnClickListener(view -> dismiss());

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewModel = AppViewModel.get(requireActivity());
        // Level 0 is the signal to leave search mode; the isVisible check keeps it from closing
        // the search while the dialog is not shown.
        viewModel.getSelectServiceSearchBackButtonLevel().observe(getViewLifecycleOwner(), level -> {
            if(level == 0) {
                if(currentView == VIEW_SEARCH && isVisible()) {
                    searchPanel.closeSearch();
                }
            }
        });

        searchPanel.setViewModel(viewModel);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar must be dropped here, before the dialog's content is set, because Android
        // rejects requestFeature once content exists.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Full width and a fixed height of 500 dp, converted to pixels for this screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, MetricHelper.dipToPixel(getContext(), 500));
            dialog.getWindow().setBackgroundDrawable(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(currentView == VIEW_NONE) searchPanel.selectSearch();

        // Only the release of Back is handled: if the search level is above 0 it is reset to 0 and
        // the key is consumed, keeping the dialog open; otherwise returning false lets Back cancel
        // the dialog as usual.
        getDialog().setOnKeyListener((dialog, keyCode, event) -> {
            if(keyCode == KeyEvent.KEYCODE_BACK) {
                if(event.getAction() == KeyEvent.ACTION_UP) {
                    if(viewModel != null && viewModel.getSelectServiceSearchBackButtonLevelAsInteger() > 0) {
                        viewModel.setSelectServiceSearchBackButtonLevel(0);
                        return true;
                    }
                }
            }
            return false;
        });
    }

    private void showView(int view) {
        currentView = view;

        // The mode is stored even before the view exists, but loading lists and resetting the view
        // need it.
        if(getView() == null) return;

        // VIEW_SEARCH matches no case, so the adapter keeps whatever it holds.
        switch(view) {
            case VIEW_REGIONS:
                eventShowRegionsList();
                break;
            case VIEW_TERMINALS:
                eventShowTerminalsList();
                break;
            case VIEW_SERVICES:
                eventShowServicesList();
                break;
        }

        noResult.setVisibility(View.GONE);
        // Every mode change hides the no-result note and scrolls back to the top.
        serviceList.smoothScrollToPosition(0);
    }

    // events
    private void eventShowServicesList() {
        adapter.setBusServices(DataMall.getAllBusServices(getContext()));
    }

    private void eventShowTerminalsList() {
        adapter.setBusStops(DataMall.getBusTerminals(getContext(), null));
    }

    private void eventShowRegionsList() {
        adapter.setRegions(DataMall.getAllRegions(getContext()));
    }

    // interface
    public interface OnBusServiceSelectListener {
        void onBusServiceSelect(BusService service);
    }
}
