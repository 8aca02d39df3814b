package com.lorvavex.mybuskaki.ui.track;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.lorvavex.mybuskaki.MainActivity;
import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.track.JourneyTrackerClient;
import com.lorvavex.mybuskaki.viewmodel.AppViewModel;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

/**
 * Hosts a pager whose first page is always the track list; the details page exists only while the
 * view model marks it visible.
 */
public class TrackFragment extends Fragment {

  // ViewModel instance.
  private AppViewModel appViewModel;

  // Pager adapter.
  private TrackPagerAdapter trackPagerAdapter;

  // Factory method to instantiate track fragment instance.
  public static TrackFragment newInstance() {
    TrackFragment fragment = new TrackFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_track, container, false);

    // Setup the view pager.
    ViewPager2 pager = rootView.findViewById(R.id.pager);
    // The adapter is built from this fragment, so its pages are child fragments that follow this
    // fragment's lifecycle.
    trackPagerAdapter = new TrackPagerAdapter(this);
    pager.setAdapter(trackPagerAdapter);

    // Setup the dots indicator.
    DotsIndicator dotsIndicator = rootView.findViewById(R.id.dots_indicator);
    dotsIndicator.attachTo(pager);

    return rootView;
  }

  @Override
  public void onViewCreated(View rootView, Bundle savedInstanceState) {
    super.onViewCreated(rootView, savedInstanceState);
    // requireActivity throws if the fragment is not attached. It is called here because the view
    // exists by now.
    appViewModel = AppViewModel.get(requireActivity());

    // Observe track view state changes.
    appViewModel.getTrackView().observe(getViewLifecycleOwner(), trackView -> {
      // Only "list" and "details" move the pager. Any other value is ignored.
      switch (trackView) {
        case "list":
          navigateToListing(true);
          break;
        case "details":
          navigateToDetails(true);
          break;
      }
    });

    // Observe to show / hide the track details fragment.
    appViewModel.getTrackDetailsViewVisible().observe(getViewLifecycleOwner(), isVisible -> {
      // Show and hide do nothing when the page is already in that state, so a repeated value never
      // inserts or removes the page twice.
      if (isVisible) trackPagerAdapter.showTrackDetailsFragment();
      else trackPagerAdapter.hideTrackDetailsFragment();
    });
  }

  /**
   * When the view is resumed, check if the background tracker service is active.
   * If active, then start the tracking process from the main activity (to display info).
   */
  @Override
  public void onResume() {
    super.onResume();
    // This runs on every resume. A null result means no background tracker is running, and then
    // nothing is started.
    JourneyTrackerClient.fetchTrackerInfo(getContext(), trackerInfo -> {
      if (trackerInfo != null)
        ((MainActivity) getActivity()).startJourneyTracking(trackerInfo);
    });
  }

  // Helper method to navigate to the tracking list view.
  private void navigateToListing(boolean smoothScroll) {
    // getView is null before the view is created and after it is destroyed. Navigation is then
    // skipped.
    View rootView = getView();
    if (rootView != null) {
      ViewPager2 pager = rootView.findViewById(R.id.pager);
      pager.setCurrentItem(trackPagerAdapter.getTrackListFragmentPosition(), smoothScroll);
    }
  }

  // Helper method to navigate to the track details view.
  private void navigateToDetails(boolean smoothScroll) {
    View rootView = getView();
    if (rootView != null) {
      ViewPager2 pager = rootView.findViewById(R.id.pager);
      // ViewPager2 clamps the index to itemCount - 1. While the details page is hidden, this stays
      // on the list page.
      pager.setCurrentItem(trackPagerAdapter.getTrackDetailsFragmentPosition(), smoothScroll);
    }
  }

} // end class
