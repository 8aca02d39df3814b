/*
 * Shows a single bus service: its plate, start and end stop names, direction arrows, and a pager
 * of its two directions from BusServiceDirectionPagerAdapter. The service number arrives through
 * AppViewModel; each new value makes setView look the service up in DataMall, redraw the header,
 * update the pager adapter and choose which direction tab is shown. A header action returns to the
 * service list through the same view model.
 */
package com.lorvavex.mybuskaki.ui.guide.busservice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.BusService;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.domain.ThemeManager;
import com.lorvavex.mybuskaki.ui.views.BusPlateView;
import com.lorvavex.mybuskaki.viewmodel.AppViewModel;
import com.google.android.material.tabs.TabLayout;

public class BusServiceFragment extends Fragment {
    private BusServiceDirectionPagerAdapter adapter;
    private AppViewModel viewModel;

    private TabLayout tabs;

    /**
     * Read from arguments, but newInstance puts none there, so it stays null until the view model
     * publishes a number; setView does nothing while it is null.
     */
    private String serviceNumber;

    public static BusServiceFragment newInstance() {
        BusServiceFragment fragment = new BusServiceFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public BusServiceFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            this.serviceNumber = args.getString("serviceNumber");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide_bus_service, container, false);

        TextView tvLeftAction = view.findViewById(R.id.left_action);
        tvLeftAction.setText(String.format("< %s", getString(R.string.label_search)));
        // The listener reads viewModel only when clicked, so it works although viewModel is
        // assigned later in onViewCreated.
        tvLeftAction.setOnClickListener(v -> viewModel.navigateToBusServiceListing());

        // The number given here is replaced when setView passes the real BusService to the
        // adapter.
        adapter = new BusServiceDirectionPagerAdapter(this, "123");
        ViewPager vpPager = view.findViewById(R.id.direction_view_pager);
        vpPager.setAdapter(adapter);
        tabs = view.findViewById(R.id.direction_tabs);
        tabs.setupWithViewPager(vpPager);

        // Draws at once only if a number is already known; otherwise the observer in onViewCreated
        // draws later.
        setView(view);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewModel = AppViewModel.get(requireActivity());
        // Delivers the current value, if set, when observing starts and each later change.
        viewModel.getServiceNumber().observe(getViewLifecycleOwner(), serviceNumber -> {
            this.serviceNumber = serviceNumber;
            setView(getView());
        });
    }

    private void setView(View view) {
        if (view != null && serviceNumber != null) {
            // The number must resolve to a BusService, as the result is used directly below.
            BusService busService = DataMall.getBusService(getContext(), serviceNumber);

            BusPlateView busPlateView = view.findViewById(R.id.bus_plate);
            TextView tvSource = view.findViewById(R.id.source);
            TextView tvDestination = view.findViewById(R.id.destination);
            ImageView ivLeftDirection = view.findViewById(R.id.left_direction);
            ImageView ivRightDirection = view.findViewById(R.id.right_direction);

            busPlateView.setBusService(busService, false, false);
            tvSource.setText(busService.getStartBusStopName(getContext()));
            tvDestination.setText(busService.getEndBusStopOrLoopName(getContext()));

            // Single direction shows only the right arrow; dual direction shows both with the same
            // right arrow; a loop shows both with a curved icon on the right; any other type hides
            // both. Icons are resolved from theme attributes, so they follow the current theme.
            switch (busService.getDirectionType()) {
                case BusService.SINGLE_DIRECTION:
                    ivLeftDirection.setVisibility(View.INVISIBLE);
                    ivRightDirection.setVisibility(View.VISIBLE);
                    ivRightDirection.setImageResource(ThemeManager.resolveResourceId(getContext(), R.attr.icon_curve_right_arrow));
                    break;
                case BusService.DUAL_DIRECTION:
                    ivLeftDirection.setVisibility(View.VISIBLE);
                    ivRightDirection.setVisibility(View.VISIBLE);
                    ivRightDirection.setImageResource(ThemeManager.resolveResourceId(getContext(), R.attr.icon_curve_right_arrow));
                    break;
                case BusService.LOOP:
                    ivLeftDirection.setVisibility(View.VISIBLE);
                    ivRightDirection.setVisibility(View.VISIBLE);
                    ivRightDirection.setImageResource(ThemeManager.resolveResourceId(getContext(), R.attr.icon_curve_right));
                    break;
                default:
                    ivLeftDirection.setVisibility(View.INVISIBLE);
                    ivRightDirection.setVisibility(View.INVISIBLE);
                    break;
            }

            // Refreshes page titles before a tab is selected below.
            adapter.setBusService(busService);

            // Only dual-direction services show the tabs, and each redraw resets them to the first
            // direction. Otherwise the tabs are hidden but still drive the pager: tab 1 (direction
            // "2") is chosen when direction 1 has no first stop, else tab 0.
            if (busService.getDirectionType() == BusService.DUAL_DIRECTION) {
                tabs.setVisibility(View.VISIBLE);
                tabs.getTabAt(0).select();
            } else {
                tabs.setVisibility(View.GONE);
                tabs.getTabAt(busService.getDirection1FirstBusStopID() == null ? 1 : 0).select();
            }
        }
    }
}
