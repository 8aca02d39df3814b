/*
 * Shows a guide list inside one ListView and one adapter. The list switches between bus services,
 * regions and terminals loaded from DataMall, or keyword search results. The search panel's links
 * and keyword events call showView or the adapter directly. currentView remembers the chosen mode
 * so that onViewCreated can reload it when the view is recreated, and onResume picks the services
 * mode the first time the fragment is shown. Picking a row updates the right-hand label and asks
 * the shared AppViewModel to navigate. The viewModel is assigned in onViewCreated, after the click
 * handlers are created but before any of them can fire.
 */
package com.lorvavex.mybuskaki.ui.guide.busservicelist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.ui.views.GuideSearchPanelView;
import com.lorvavex.mybuskaki.viewmodel.AppViewModel;

public class BusServiceListFragment extends Fragment {

    /**
     * Mode ids. VIEW_NONE means no mode has been chosen yet; the other modes are numbered 1 to 4.
     */
    static final int VIEW_NONE = 0;

    static final int VIEW_SERVICES = VIEW_NONE + 1;

    static final int VIEW_REGIONS = VIEW_NONE + 2;

    static final int VIEW_TERMINALS = VIEW_NONE + 3;

    static final int VIEW_SEARCH = VIEW_NONE + 4;

    /**
     * Lives on the fragment rather than its view, so it is still set after the view is recreated
     * and onViewCreated can restore the mode.
     */
    private int currentView = VIEW_NONE;

    /**
     * Holds a label that was set while no view existed; onCreateView copies it into rightAction.
     */
    private String rightActionLabel = "";

    private TextView rightAction;

    private ListView serviceList;

    private BusServiceListAdapter adapter;

    private GuideSearchPanelView searchPanel;

    private View noResult;

    private AppViewModel viewModel;

    /**
     * Instantiate a new fragment (Factory Method).
     *
     * @return A new instance of fragment BusServiceListFragment.
     */
    public static BusServiceListFragment newInstance() {
        final BusServiceListFragment fragment = new BusServiceListFragment();
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getArguments();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_guide_bus_service_list, container, false);
        this.serviceList = view.findViewById(R.id.bus_service_list);
        // The label is set before navigating, so the right action already names the picked service
        // by formatting its number into label_bus_service_n.
        this.adapter = new BusServiceListAdapter(this.getContext(), selection -> {
            setRightActionLabel(String.format(BusServiceListFragment.this.getString(R.string.label_bus_service_n),
                    selection.getServiceNumber()));
            this.viewModel.navigateToBusService(selection.getServiceNumber());
        });
        this.serviceList.setAdapter(this.adapter);
        this.rightAction = view.findViewById(R.id.right_action);
        this.searchPanel = view.findViewById(R.id.search_panel);
        this.noResult = view.findViewById(R.id.no_result);

        this.rightAction.setText(this.rightActionLabel);
        // Calls the no-argument navigateToBusService, unlike the row handler, which passes a
        // service number.
        this.rightAction.setOnClickListener(v -> this.viewModel.navigateToBusService());

        this.searchPanel.setGuideView(true);
        this.searchPanel.onServicesLinkClicked(() -> {
            showView(VIEW_SERVICES);
        });
        this.searchPanel.onRegionsLinkClicked(() -> {
            showView(VIEW_REGIONS);
        });
        this.searchPanel.onTerminalsLinkClicked(() -> {
            showView(VIEW_TERMINALS);
        });
        this.searchPanel.onSearchButtonClicked(() -> {
            showView(VIEW_SEARCH);
            // showView has no case for VIEW_SEARCH, so the list would keep the previous mode's
            // rows until this clear empties it.
            this.adapter.clear();
        });
        this.searchPanel.onSearchKeywordsEntered(keywords -> {
            // Empty keywords clear the list instead of searching. The count is then 0, so the
            // no-result view appears.
            if (keywords.equals("")) {
                this.adapter.clear();
            } else {
                this.adapter.search(keywords);
            }

            // The no-result view shows only when the adapter ends with no rows, for example a
            // search with 0 matches.
            this.noResult.setVisibility(this.adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
        });

        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.viewModel = AppViewModel.get(this.requireActivity());
        // The search closes only when the back level drops to 0 while this fragment is visible and
        // in search mode. A level change in any other mode leaves the panel open.
        this.viewModel.getGuideSearchBackButtonLevel().observe(this.getViewLifecycleOwner(), level -> {
            if (level == 0 && this.currentView == VIEW_SEARCH && this.isVisible()) {
                this.searchPanel.closeSearch();
            }
        });

        this.searchPanel.setViewModel(this.viewModel);

        // A recreated view starts with an empty adapter, so reload the mode that was already chosen.
        if (this.currentView != VIEW_NONE) {
            showView(this.currentView);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // On the first resume no mode has been chosen, so all bus services are shown. Later
        // resumes keep the current mode.
        if (this.currentView == VIEW_NONE) {
            showView(VIEW_SERVICES);
        }
    }

    public void setRightActionLabel(final String label) {
        // Once the view exists, the text is set directly and rightActionLabel is left unchanged.
        // Both branches append " >".
        if (this.getView() != null) {
            this.rightAction.setText(label + " >");
        } else {
            this.rightActionLabel = label + " >";
        }
    }

    private void showView(final int type) {
        // Recorded before the view check, so a call made while there is no view still takes effect
        // when onViewCreated replays it.
        this.currentView = type;

        if (this.getView() != null) {
            switch (type) {
                case VIEW_SERVICES:
                    this.adapter.setBusServices(DataMall.getAllBusServices(this.getContext()));
                    break;
                case VIEW_REGIONS:
                    this.adapter.setRegions(DataMall.getAllRegions(this.getContext()));
                    break;
                case VIEW_TERMINALS:
                    this.adapter.setBusStops(DataMall.getBusTerminals(this.getContext(), null));
                    break;
            }

            // Every mode change hides the no-result view and scrolls back to the first row.
            this.noResult.setVisibility(View.GONE);
            this.serviceList.smoothScrollToPosition(0);
        }
    }
}
