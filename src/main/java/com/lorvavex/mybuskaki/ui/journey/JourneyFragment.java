/*
 * Hosts a ViewPager2 with the journey list at position 0 and, while shown, journey details at
 * position 1, and ties a dots indicator to the pager. Two AppViewModel observers drive it.
 * journeyView moves the pager, with animation, to "list" or "details". journeyDetailsViewVisible
 * adds or removes the details page through JourneyPagerAdapter. On the first resume, or when
 * MainActivity reports a new session, the activity's home screen setting picks the starting page
 * without animation.
 */
package com.lorvavex.mybuskaki.ui.journey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.lorvavex.mybuskaki.MainActivity;
import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.Journey;
import com.lorvavex.mybuskaki.domain.JourneySummary;
import com.lorvavex.mybuskaki.util.Logger;
import com.lorvavex.mybuskaki.viewmodel.AppViewModel;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import java.util.List;

public class JourneyFragment extends Fragment {

    private JourneyPagerAdapter adapter;

    private AppViewModel viewModel;

    /**
     * Stays true until the first resume has placed the pager. After that, resumes keep the page
     * the user left unless a new session starts.
     */
    private boolean loadScreen = true;

    /**
     * Instantiate a new fragment (Factory Method).
     *
     * @return A new instance of fragment JourneyFragment.
     */
    public static JourneyFragment newInstance() {
        final JourneyFragment fragment = new JourneyFragment();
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
        final View view = inflater.inflate(R.layout.fragment_journey, container, false);
        final ViewPager2 pager = view.findViewById(R.id.pager);
        final DotsIndicator dotsIndicator = view.findViewById(R.id.dots_indicator);

        // Passing the fragment ties the adapter's pages to this fragment's child fragment manager
        // and lifecycle.
        this.adapter = new JourneyPagerAdapter(this);
        pager.setAdapter(this.adapter);
        dotsIndicator.attachTo(pager);

        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.viewModel = AppViewModel.get(this.requireActivity());
        this.viewModel.getJourneyView().observe(getViewLifecycleOwner(),
                (final String screen) -> {
                    // Any value other than "list" or "details" leaves the pager where it is.
                    switch (screen) {
                        case "list":
                            Logger.debug("#: navigating to journey listing ..");
                            this.navigateToJourneyListing(true);
                            break;
                        case "details":
                            Logger.debug("#: navigating to journey details ..");
                            this.navigateToJourney(true);
                            break;
                    }
                });
        // Showing inserts page 1 and hiding removes it. The adapter ignores a call that asks for
        // the state it already has.
        this.viewModel.getJourneyDetailsViewVisible().observe(getViewLifecycleOwner(), isVisible -> {
            if (isVisible) {
                Logger.debug("#: showing journey detail fragment ..");
                this.adapter.showJourneyDetailsFragment();
            } else {
                Logger.debug("#: hidding journey detail fragment ..");
                this.adapter.hideJourneyDetailsFragment();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The host activity must be MainActivity, or this cast throws.
        final MainActivity activity = (MainActivity) this.getActivity();

        if (this.loadScreen || activity.isNewSession()) {
            this.loadScreen = false;

            final String showJourneyScreen = activity.getHomeScreen();

            // A home screen value other than these two leaves the pager on its current page.
            if ("journey_listing".equals(showJourneyScreen)) {
                this.navigateToJourneyListing(false);
            } else if ("relevant_journey".equals(showJourneyScreen)) {
                final List<JourneySummary> journeys = Journey.getJourneys(getContext());

                // With no saved journeys there is nothing to show in details, so the list page is
                // shown instead.
                if (journeys.size() > 0) {
                    final JourneySummary journey = Journey.getRelevantJourney(getContext(), journeys);

                    // The details page must exist before setCurrentItem(1). ViewPager2 clamps the
                    // index to its item count, so without this step the pager would stay on the
                    // list. The journey id is passed through the view model, not the adapter.
                    this.adapter.showJourneyDetailsFragment();
                    this.viewModel.setJourneyId(journey.getId());

                    this.navigateToJourney(false);
                } else {
                    this.navigateToJourneyListing(false);
                }
            }
        }
    }

    private void navigateToJourneyListing(final boolean smoothScroll) {
        final View view = this.getView();

        // Does nothing once the view is gone, because the pager lives inside it.
        if (view != null) {
            final ViewPager2 pager = view.findViewById(R.id.pager);

            pager.setCurrentItem(this.adapter.getJourneyListFragmentPosition(), smoothScroll);
        }
    }

    private void navigateToJourney(final boolean smoothScroll) {
        final View view = this.getView();

        if (view != null) {
            final ViewPager2 pager = view.findViewById(R.id.pager);

            pager.setCurrentItem(this.adapter.getJourneyDetailsFragmentPosition(), smoothScroll);
        }
    }
}
