/*
 * Supplies the three pages (overview, route, map) of the track details pager and their tab titles,
 * which the tab layout reads through getPageTitle once attached to the pager.
 */
package com.lorvavex.mybuskaki.ui.track.trackdetails;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.lorvavex.mybuskaki.R;

// Pager adapter to navigate through the various fragments related
// to the track activity.
public class TrackDetailsPagerAdapter extends FragmentStatePagerAdapter {

  // Titles of the pages.
  private final String[] titles;

  /**
   * The fragment must be attached when this runs, since its context is needed to load the titles.
   */
  public TrackDetailsPagerAdapter(@NonNull Fragment fragment) {
    super(fragment.getChildFragmentManager());
    Context context = fragment.getContext();
    titles = new String[]{
            context.getString(R.string.title_overview),
            context.getString(R.string.title_route),
            context.getString(R.string.title_map)
    };
  }

  @NonNull
  @Override
  public Fragment getItem(int position) {
    // Position 0 and any unmatched position fall to the overview page.
    switch (position) {
      case 1:
        return TrackRouteFragment.newInstance();
      case 2:
        return TrackMapFragment.newInstance();
      default:
        return TrackOverviewFragment.newInstance();
    }
  }

  @Nullable
  @Override
  public CharSequence getPageTitle(int position) {
    // Only positions 0 to 2 are valid here.
    return titles[position];
  }

  @Override
  public int getCount() {
    // Must match the length of titles.
    return 3;
  }

  @Override
  public int getItemPosition(@NonNull Object object) {
    // Makes the pager rebuild every page whenever the data set is reported changed.
    return POSITION_NONE;
  }

} // end class
