/*
 * Supplies the main screen's tabs to a view pager: arrival, journey, an optional track tab, then
 * guide. Whether the track tab exists is read once from the location-tracking preference in the
 * constructor. The tab count, the fragment and title at position 2, and the guide index all depend
 * on that one flag. A change to the preference only shows up in an adapter created after it.
 */
package com.lorvavex.mybuskaki.ui.main;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.Preferences;
import com.lorvavex.mybuskaki.ui.arrival.ArrivalFragment;
import com.lorvavex.mybuskaki.ui.guide.GuideFragment;
import com.lorvavex.mybuskaki.ui.journey.JourneyFragment;
import com.lorvavex.mybuskaki.ui.track.TrackFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {

    /**
     * Titles are indexed by the full four-tab order, so getPageTitle remaps the position when the
     * track tab is hidden.
     */
    private static final int[] TAB_TITLES = new int[]{
            R.string.title_arrival,
            R.string.title_journey,
            R.string.title_track,
            R.string.title_guide
    };

    private final Context context;
    private final boolean showTrack;

    public MainPagerAdapter(Context context, FragmentManager fm) {
        super(fm);

        this.context = context;
        // Held in a final field, so this adapter keeps the tab layout chosen here for its whole
        // life.
        showTrack = Preferences.isLocationTrackingEnabled(context);
    }

    @Override
    public Fragment getItem(int position) {
        switch(position) {
            case 1:
                return JourneyFragment.newInstance();
            case 2:
                // With tracking off there are only three tabs, so position 2 is the last one and
                // shows the guide.
                return (showTrack) ? TrackFragment.newInstance() : GuideFragment.newInstance();
            case 3:
                return GuideFragment.newInstance();
            default:
                return ArrivalFragment.newInstance();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Example: with tracking off, position 2 becomes 3, which gives the guide title to match
        // the fragment from getItem.
        if(!showTrack && position == 2) {
            position = 3;
        }
        return context.getResources().getString(TAB_TITLES[position]);
    }

    @Override
    public int getCount() {
        return showTrack ? 4 : 3;
    }

    public int getGuideIndex() {
        return showTrack ? 3 : 2;
    }

    public int getArrivalIndex() {
        return 0;
    }

    public int getJourneyIndex() {
        return 1;
    }

    /**
     * Returns 2 whatever showTrack is; with tracking off, that position holds the guide.
     */
    public int getTrackIndex() {
        return 2;
    }
}
