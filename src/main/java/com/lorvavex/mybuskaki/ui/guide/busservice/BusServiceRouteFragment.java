/*
 * Shows the route of one bus service as a list, driven by BusServiceRouteAdapter. The stop,
 * service, direction and visit come from the fragment arguments or saved state, and the route is
 * loaded once when the view is built. When no stop is given, the fragment also follows the shared
 * AppViewModel. A new service number reloads the route from its first visit and scrolls to the
 * top, and a route position scrolls to the road heading above that stop's visit.
 */
package com.lorvavex.mybuskaki.ui.guide.busservice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.viewmodel.AppViewModel;

public class BusServiceRouteFragment extends Fragment {

    private String busStopId;
    private String serviceNumber;
    private String direction;
    private int visit;
    private BusServiceRouteAdapter adapter;
    private AppViewModel viewModel;

    /**
     * The argument keys match the ones onCreate reads and onSaveInstanceState writes.
     */
    public static BusServiceRouteFragment newInstance(String busStopId, String serviceNumber, String direction, int visit) {
        BusServiceRouteFragment fragment = new BusServiceRouteFragment();

        Bundle args = new Bundle();
        args.putString("busStopId", busStopId);
        args.putString("serviceNumber", serviceNumber);
        args.putString("direction", direction);
        args.putInt("visit", visit);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // arguments take precedence over the saved state
        Bundle args = getArguments();
        if (args != null) {
            savedInstanceState = args;
        }
        if (savedInstanceState != null) {
            busStopId = savedInstanceState.getString("busStopId");
            serviceNumber = savedInstanceState.getString("serviceNumber");
            direction = savedInstanceState.getString("direction");
            visit = savedInstanceState.getInt("visit");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide_bus_service_route, container, false);
        ListView routesListView = view.findViewById(R.id.route);

        // The route is loaded before the adapter is attached, so the list has rows on its first
        // layout.
        adapter = new BusServiceRouteAdapter(this, routesListView);
        adapter.setBusRoute(busStopId, serviceNumber, direction, visit);
        routesListView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel = AppViewModel.get(requireActivity());
        // The adapter needs the view model for dialog selections and stop navigation.
        adapter.setViewModel(viewModel);
        if (busStopId == null) {    // follow the view model only when no bus stop is given
            viewModel.getServiceNumber().observe(getViewLifecycleOwner(), serviceNumber -> {
                this.serviceNumber = serviceNumber;
                adapter.setBusRoute(busStopId, serviceNumber, direction, 1);
                setView(getView());
            });
            viewModel.getRoutePosition().observe(getViewLifecycleOwner(), routePosition -> {
                ListView list = getView().findViewById(R.id.route);
                // Posting lets the list lay out its current rows before the lookup. includeRoad
                // selects the heading above the stop, and an unknown stop falls back to row 0.
                list.post(() -> {
                    int position = ((BusServiceRouteAdapter)list.getAdapter()).getPositionForBusStop(routePosition.getBusStopId(), routePosition.getVisit(), true);
                    list.setSelection(position);
                });
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("busStopId", busStopId);
        outState.putString("serviceNumber", serviceNumber);
        outState.putString("direction", direction);
        outState.putInt("visit", visit);
    }

    /**
     * Scrolls to the first row after any header. It is posted so it runs after the reloaded rows
     * are laid out, and it does nothing when the view is gone.
     */
    private void setView(View view) {
        if (view != null) {
            ListView list = view.findViewById(R.id.route);
            list.post(() -> list.setSelectionAfterHeaderView());
        }
    }
}
