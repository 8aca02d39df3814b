/*
 * Hosts a swipeable pager of arrival pages (map, stop list, bus stop, opposite stop) and moves
 * between them when the view model signals. Three observers set up in onViewCreated turn the view
 * model's target-page string and its two stop-page visibility flags into pager moves and adapter
 * show/hide calls. On the first resume, or when the activity reports a new session, onResume picks
 * a start page: a stop id from the launching intent wins, otherwise the home-screen setting
 * decides. Pager positions always come from the adapter, because they shift when the map page is
 * absent.
 */
package com.lorvavex.mybuskaki.ui.arrival;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.lorvavex.mybuskaki.MainActivity;
import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.domain.Preferences;
import com.lorvavex.mybuskaki.util.Logger;
import com.lorvavex.mybuskaki.viewmodel.AppViewModel;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

public class ArrivalFragment extends Fragment {

    /**
     * Shared activity-scoped view model, assigned in onViewCreated, so the navigation helpers need
     * the view to have been created first.
     */
    private AppViewModel viewModel;
    /**
     * True until the first onResume of this instance picks the start page; after that only a new
     * activity session picks it again.
     */
    private boolean loadScreen = true;
    private ViewPager2 viewPager;
    private ArrivalPagerAdapter adapter;

    public static ArrivalFragment newInstance() {
        ArrivalFragment fragment = new ArrivalFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_arrival, container, false);

        viewPager = view.findViewById(R.id.pager);
        adapter = new ArrivalPagerAdapter(this);
        viewPager.setAdapter(adapter);
        // Keeps up to two pages on each side of the current one alive, so neighbouring arrival
        // pages are not recreated on each swipe.
        viewPager.setOffscreenPageLimit(2);

        DotsIndicator dotsIndicator = view.findViewById(R.id.dots_indicator);
        dotsIndicator.attachTo(viewPager);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewModel = AppViewModel.get(requireActivity());

        // The string names the page to show; values other than the four handled here are ignored,
        // and each move is animated.
        viewModel.getArrivalView().observe(getViewLifecycleOwner(), viewItem -> {
            switch(viewItem) {
                case "bus_stop":
                    navigateToBusStop(true);
                    break;
                case "opposite_bus_stop":
                    navigateToOppositeBusStop(true);
                    break;
                case "map":
                    navigateToMap(true);
                    break;
                case "list":
                    navigateToBusStopListing(true);
                    break;
            }
        });

        // Keeps the adapter's bus stop page in step with the view model; the adapter notifies the
        // pager only when visibility actually changes.
        viewModel.getBusStopViewVisible().observe(getViewLifecycleOwner(), visible -> {
            if (visible) {
                adapter.showBusStopFragment();
            } else {
                adapter.hideBusStopFragment();
            }
        });

        viewModel.getOppositeBusStopViewVisible().observe(getViewLifecycleOwner(), visible -> {
            if (visible) {
                adapter.showOppositeBusStopFragment();
            } else {
                adapter.hideOppositeBusStopFragment();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        MainActivity activity = (MainActivity)getActivity();

        if (loadScreen || activity.isNewSession()) {
            loadScreen = false;

            // The extra is removed after reading, so later resumes of the same activity intent do
            // not jump to this stop again.
            String argBusStopId = activity.getIntent().getStringExtra("busStopId");
            if (argBusStopId != null) {
                activity.getIntent().removeExtra("busStopId");
                Logger.debug("#: navigating to bus stop: %s", argBusStopId);
                // An unknown id falls through to the home-screen choice below instead of opening
                // an empty stop page.
                if (DataMall.existsBusStop(getContext(),argBusStopId)) {
                    navigateToBusStop(argBusStopId,false);
                    return;
                } else {
                    Logger.error("#: bus stop not found, navigating to home screen..");
                }
            }

            String homeScreen = activity.getHomeScreen();
            Logger.debug("#: navigating to home screen: %s", homeScreen);

            // "nearest_stop" and "map" apply only while location tracking is on; with tracking
            // off, a "map" home screen ends on the stop list, since the adapter then has no map
            // page either.
            if (Preferences.isLocationTrackingEnabled(getContext()) && "nearest_stop".equals(homeScreen)) {
                navigateToNearestBusStop(false);
            } else {
                // Both stop pages are removed before moving to the map or the list, so the pager
                // holds only those pages.
                adapter.hideBusStopFragment();
                adapter.hideOppositeBusStopFragment();
                if (Preferences.isLocationTrackingEnabled(getContext()) && "map".equals(homeScreen)) {
                    navigateToMap(false);
                } else {
                    navigateToBusStopListing(false);
                }
            }
        }
    }

    /**
     * Assumes the stop page is already shown; its position is 2 with a map page and 1 without.
     */
    private void navigateToBusStop(boolean smooth) {
        viewPager.setCurrentItem(adapter.getBusStopFragmentPosition(), smooth);
    }

    /**
     * The stop page is shown and selected before the location arrives; the stop and opposite-stop
     * ids are filled in later by the location callback.
     */
    private void navigateToNearestBusStop(boolean smooth) {
        adapter.showBusStopFragment();
        viewPager.setCurrentItem(adapter.getBusStopFragmentPosition(), smooth);
        MainActivity activity = (MainActivity)getActivity();
        Logger.debug("#: requesting latest location ..");
        activity.requestCurrentLocation(location -> {
            BusStop busStop = DataMall.findNearestBusStop(getContext(), location);
            viewModel.setBusStopId(busStop.getBusStopId());

            BusStop oppositeBusStop = DataMall.findOppositeBusStopOrNull(getContext(), busStop.getBusStopId());
            if (oppositeBusStop != null) {
                adapter.showOppositeBusStopFragment();
                // The opposite-page visibility goes to the view model too, so its observer agrees
                // with the adapter.
                viewModel.setOppositeBusStopViewVisible(true);
                viewModel.setOppositeBusStopId(oppositeBusStop.getBusStopId());
            } else {
                adapter.hideOppositeBusStopFragment();
                viewModel.setOppositeBusStopViewVisible(false);
            }
        });
    }

    /**
     * Same page setup as the nearest-stop path, but the stop is looked up straight from the id; if
     * that lookup returns null, the page is shown without changing the view model's stop ids.
     */
    private void navigateToBusStop(String busStopId, boolean smooth) {
        adapter.showBusStopFragment();
        viewPager.setCurrentItem(adapter.getBusStopFragmentPosition(), smooth);
        BusStop busStop = DataMall.getBusStopOrNull(getContext(), busStopId);
        if (busStop != null) {
            viewModel.setBusStopId(busStop.getBusStopId());
            BusStop oppositeBusStop = DataMall.findOppositeBusStopOrNull(getContext(), busStop.getBusStopId());
            if (oppositeBusStop != null) {
                adapter.showOppositeBusStopFragment();
                viewModel.setOppositeBusStopViewVisible(true);
                viewModel.setOppositeBusStopId(oppositeBusStop.getBusStopId());
            } else {
                adapter.hideOppositeBusStopFragment();
                viewModel.setOppositeBusStopViewVisible(false);
            }
        }
    }

    private void navigateToOppositeBusStop(boolean smooth) {
        viewPager.setCurrentItem(adapter.getOppositeBusStopFragmentPosition(), smooth);
    }

    private void navigateToMap(boolean smooth) {
        viewPager.setCurrentItem(adapter.getMapFragmentPosition(), smooth);
    }

    private void navigateToBusStopListing(boolean smooth) {
        viewPager.setCurrentItem(adapter.getBusStopListFragmentPosition(), smooth);
    }
}
