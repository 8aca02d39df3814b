package com.lorvavex.mybuskaki.ui.track;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.lorvavex.mybuskaki.ui.track.trackdetails.TrackDetailsFragment;
import com.lorvavex.mybuskaki.ui.track.tracklist.TrackListFragment;

// Adapter that will return various fragments for tracking.
public class TrackPagerAdapter extends FragmentStateAdapter {

  // Boolean to determine if the track details fragment is visible.
  private boolean isTrackDetailsFragmentVisible;

  // Constructor to initialize the adapter that will return the fragments.
  public TrackPagerAdapter(@NonNull Fragment fragment) {
    // Using the child fragment manager and the host's lifecycle ties the page fragments to
    // TrackFragment, not to the activity.
    super(fragment.getChildFragmentManager(), fragment.getLifecycle());
    isTrackDetailsFragmentVisible = false;
  }

  @NonNull
  @Override
  public Fragment createFragment(int position) {
    // Any position other than 1 yields a list page.
    return position == getTrackDetailsFragmentPosition() ? TrackDetailsFragment.newInstance() : TrackListFragment.newInstance();
  }

  @Override
  public int getItemCount() {
    // The count is 1 or 2. The details page is always last, so adding or removing it never moves
    // the list page.
    return isTrackDetailsFragmentVisible ? 2 : 1;
  }

  // Show the track details fragment.
  public void showTrackDetailsFragment() {
    if (!isTrackDetailsFragmentVisible) {
      isTrackDetailsFragmentVisible = true;
      // The flag changes before the notify call because the update reads getItemCount. The guard
      // keeps notifications in step with the count.
      notifyItemInserted(getTrackDetailsFragmentPosition());
    }
  }

  // Hide the track details fragment.
  public void hideTrackDetailsFragment() {
    if (isTrackDetailsFragmentVisible) {
      isTrackDetailsFragmentVisible = false;
      notifyItemRemoved(getTrackDetailsFragmentPosition());
    }
  }

  public int getTrackDetailsFragmentPosition() {
    return 1;
  }

  public int getTrackListFragmentPosition() {
    return 0;
  }

} // end class
