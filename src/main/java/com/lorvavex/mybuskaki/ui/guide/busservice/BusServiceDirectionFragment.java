/*
 * Shows one direction of one bus service as tabbed pages backed by BusServicePagerAdapter, built
 * from the service number and direction passed as arguments. Service numbers published later
 * through AppViewModel are pushed into the adapter while the direction stays fixed.
 * displayRouteViewAndScrollToBusStop lets other code switch to the third tab and ask the view
 * model to scroll the route to a bus stop after a delay.
 */
package com.lorvavex.mybuskaki.ui.guide.busservice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.util.Logger;
import com.lorvavex.mybuskaki.viewmodel.AppViewModel;
import com.google.android.material.tabs.TabLayout;

public class BusServiceDirectionFragment extends Fragment {
    public BusServicePagerAdapter adapter;
    private AppViewModel viewModel;

    private String serviceNumber;
    /**
     * Only assigned in onCreate; BusServiceDirectionPagerAdapter passes "1" or "2".
     */
    private String direction;

    public static BusServiceDirectionFragment newInstance(String serviceNumber, String direction) {
        BusServiceDirectionFragment fragment = new BusServiceDirectionFragment();
        Bundle args = new Bundle();
        args.putString("serviceNumber", serviceNumber);
        args.putString("direction", direction);
        fragment.setArguments(args);
        return fragment;
    }

    public BusServiceDirectionFragment() {
        // Required empty public constructor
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide_bus_service_direction, container, false);
        adapter = new BusServicePagerAdapter(this, serviceNumber, direction);
        ViewPager vpPager = view.findViewById(R.id.view_pager);
        vpPager.setAdapter(adapter);
        // Keeps up to two pages on each side of the current one alive, so switching tabs does not
        // rebuild them.
        vpPager.setOffscreenPageLimit(2);
        TabLayout tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(vpPager);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewModel = AppViewModel.get(requireActivity());
        // Receives the current value, if one has been set, once observing starts and again on each
        // change, so pages created with an older number catch up.
        viewModel.getServiceNumber().observe(getViewLifecycleOwner(), serviceNumber -> {
            this.serviceNumber = serviceNumber;
            adapter.setBusService(serviceNumber, direction);
        });
    }

    public void displayRouteViewAndScrollToBusStop(String busStopCode, int delay) {
        Logger.debug("#: scrolling to %s", busStopCode);
        // Does nothing without a view. The third tab (index 2) is selected first, then the stop
        // code and delay are handed to the view model unchanged.
        View view = getView();
        if (view != null) {
            TabLayout tabLayout = view.findViewById(R.id.tabs);
            tabLayout.getTabAt(2).select();
            viewModel.gotoRoute(busStopCode, delay);
        }
    }
}
