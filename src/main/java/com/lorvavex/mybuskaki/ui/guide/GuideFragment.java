/*
 * Hosts the bus guide as a ViewPager2 with a dots indicator, whose pages come from
 * GuidePagerAdapter: the service list at position 0 and, once shown, a single service at position
 * 1. Navigation is driven by the shared AppViewModel: a guide-view value of "list" or
 * "bus_service" moves the pager, and a visibility flag adds or removes the service page. On resume
 * it can also consume a "serviceNumber" intent extra, check it with DataMall and open that service
 * directly.
 */
package com.lorvavex.mybuskaki.ui.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.lorvavex.mybuskaki.MainActivity;
import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.util.Logger;
import com.lorvavex.mybuskaki.viewmodel.AppViewModel;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

public class GuideFragment extends Fragment {
    private AppViewModel viewModel;

    private GuidePagerAdapter adapter;

    public static GuideFragment newInstance() {
        GuideFragment fragment = new GuideFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * True from onCreate until the first onResume, so the intent extra is read once per fragment
     * instance unless the activity reports a new session.
     */
    private boolean loadScreen;

    public GuideFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadScreen = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide, container, false);

        ViewPager2 vpPager = view.findViewById(R.id.pager);
        // Kept in a field because the view-model observers and the navigate methods show, hide and
        // look up page positions through it.
        adapter = new GuidePagerAdapter(this);
        vpPager.setAdapter(adapter);

        DotsIndicator dotsIndicator = view.findViewById(R.id.dots_indicator);
        dotsIndicator.attachTo(vpPager);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewModel = AppViewModel.get(requireActivity());
        // Values other than the two handled strings are ignored, and both jumps animate.
        viewModel.getGuideView().observe(getViewLifecycleOwner(), (s) -> {
            switch (s) {
                case "list":
                    navigateToBusServiceListing(true);
                    break;
                case "bus_service":
                    navigateToBusService(true);
                    break;
            }
        });

        // Toggling here changes the pager's item count between 1 and 2; the adapter ignores a
        // value that matches its current state.
        viewModel.getBusServiceViewVisible().observe(getViewLifecycleOwner(), visible -> {
            if (visible) {
                adapter.showBusServiceFragment();
            } else {
                adapter.hideBusServiceFragment();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        MainActivity activity = (MainActivity) getActivity();

        // Runs on the first resume after onCreate or whenever the activity starts a new session;
        // other resumes leave the current page alone.
        if (loadScreen || activity.isNewSession()) {
            loadScreen = false;

            String serviceNumber = activity.getIntent().getStringExtra("serviceNumber");
            if (serviceNumber != null) {
                // The extra is removed before navigating so a later resume in the same session
                // does not reopen the same service.
                activity.getIntent().removeExtra("serviceNumber");
                Logger.debug("#: navigating to bus service: %s", serviceNumber);
                // An unknown service number is only logged, and the pager stays where it is.
                if (DataMall.existsBusService(getContext(), serviceNumber)) {
                    navigateToBusService(serviceNumber, false);
                } else {
                    Logger.error("#: bus service not found.");
                }
            }
        }
    }

    /**
     * Both navigate methods look the pager up in the current view and do nothing when there is no
     * view, as after onDestroyView.
     */
    private void navigateToBusServiceListing(boolean smoothScroll) {
        View view = getView();
        if (view != null) {
            ViewPager2 vpPager = view.findViewById(R.id.pager);
            vpPager.setCurrentItem(adapter.getBusServiceListFragmentPosition(), smoothScroll);
        }
    }

    /**
     * Expects the service page to be present already; with only one item, ViewPager2 clamps the
     * target to position 0.
     */
    private void navigateToBusService(boolean smoothScroll) {
        View view = getView();
        if (view != null) {
            ViewPager2 vpPager = view.findViewById(R.id.pager);
            vpPager.setCurrentItem(adapter.getBusServiceFragmentPosition(), smoothScroll);
        }
    }

    private void navigateToBusService(String serviceNumber, boolean smoothScroll) {
        View view = getView();
        if (view != null) {
            ViewPager2 vpPager = view.findViewById(R.id.pager);
            // The service page is inserted first so position 1 exists before the pager moves; the
            // number is then published so BusServiceFragment and its direction pages load that
            // service.
            adapter.showBusServiceFragment();
            vpPager.setCurrentItem(adapter.getBusServiceFragmentPosition(), smoothScroll);
            viewModel.setServiceNumber(serviceNumber);
        }
    }
}
