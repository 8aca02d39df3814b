/*
 * Shows the route summary list for one service and direction. The service number and direction
 * start from the arguments, and the service number is replaced whenever the shared view model's
 * value changes. Each time, setView loads the summary info and the service, installs a fresh
 * BusServiceOverviewAdapter and moves the list to its first row.
 */
package com.lorvavex.mybuskaki.ui.guide.busservice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.BusRouteSummaryInfo;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.viewmodel.AppViewModel;

public class BusServiceOverviewFragment extends Fragment {
    private String serviceNumber, direction;
    private AppViewModel viewModel;

    /**
     * Arguments go in a Bundle so a recreated fragment gets the same service and direction;
     * onCreate reads them back.
     */
    public static BusServiceOverviewFragment newInstance(String serviceNumber, String direction) {
        BusServiceOverviewFragment fragment = new BusServiceOverviewFragment();
        Bundle args = new Bundle();
        args.putString("serviceNumber", serviceNumber);
        args.putString("direction", direction);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            serviceNumber = args.getString("serviceNumber");
            direction = args.getString("direction");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel = AppViewModel.get(requireActivity());
        // Each change of the shared service number rebuilds the list for the same direction; if
        // getView() is null, setView returns early.
        viewModel.getServiceNumber().observe(getViewLifecycleOwner(), serviceNumber -> {
            BusServiceOverviewFragment.this.serviceNumber = serviceNumber;
            setView(getView());
        });
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view =
                inflater.inflate(R.layout.fragment_guide_bus_service_overview, container, false);
        setView(view);
        return view;
    }

    private void setView(View view) {
        if (view == null) {
            return;
        }
        final BusRouteSummaryInfo busRouteSummaryInfo =
                DataMall.getBusRouteSummaryInfo(getActivity(), serviceNumber, direction);
        final ListView busRouteSummaryList = view.findViewById(R.id.overview);
        // A new adapter on each call replaces the old rows wholesale rather than updating them.
        final BusServiceOverviewAdapter busRouteSummaryAdapter =
                new BusServiceOverviewAdapter(this);
        busRouteSummaryList.setAdapter(busRouteSummaryAdapter);
        // This runs after setAdapter, so the list is already observing when setRouteSummaryInfo
        // sets the row count and notifies.
        busRouteSummaryAdapter.setRouteSummaryInfo(
                DataMall.getBusService(getContext(), serviceNumber), direction,
                busRouteSummaryInfo);
        busRouteSummaryList.invalidateViews();
        // Posting delays the selection reset until the list has handled the new rows, so it
        // applies to them.
        busRouteSummaryList.post(new Runnable() {
            @Override
            public void run() {
                busRouteSummaryList.setSelectionAfterHeaderView();
            }
        });
    }
}
