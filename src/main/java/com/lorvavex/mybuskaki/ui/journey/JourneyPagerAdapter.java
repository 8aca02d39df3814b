/*
 * Supplies the journey pager's pages. The list page is always at 0, and a details page is at 1
 * only while isJourneyDetailsFragmentVisible is true, so getItemCount returns 1 or 2. The show and
 * hide methods flip that flag and report an insert or removal at position 1. This keeps the
 * pager's page count in step with getItemCount.
 */
package com.lorvavex.mybuskaki.ui.journey;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.lorvavex.mybuskaki.ui.journey.journeydetails.JourneyDetailsFragment;
import com.lorvavex.mybuskaki.ui.journey.journeylist.JourneyListFragment;

public class JourneyPagerAdapter extends FragmentStateAdapter {

    private String journeyId;

    private boolean isJourneyDetailsFragmentVisible = false;

    // Adapts fragments for this fragment's viewpager
    public JourneyPagerAdapter(final Fragment fragment) {
        super(fragment.getChildFragmentManager(), fragment.getLifecycle());
    }

    @Override
    public Fragment createFragment(final int position) {
        // Any position other than 1 gets the list page. The details page receives journeyId as
        // last stored, which is null after a hide.
        return (position == getJourneyDetailsFragmentPosition()) ?
                JourneyDetailsFragment.newInstance(this.journeyId) : JourneyListFragment.newInstance();
    }

    @Override
    public int getItemCount() {
        return this.isJourneyDetailsFragmentVisible ? 2 : 1;
    }

    public void showJourneyDetailsFragment(final String journeyId) {
        this.journeyId = journeyId;

        // The flag check prevents a second insert notification when the page already exists, which
        // would not match an item count of 2.
        if (!this.isJourneyDetailsFragmentVisible) {
            this.isJourneyDetailsFragmentVisible = true;
            this.notifyItemInserted(this.getJourneyDetailsFragmentPosition());
        }
    }

    public void showJourneyDetailsFragment() {
        if (!this.isJourneyDetailsFragmentVisible) {
            this.isJourneyDetailsFragmentVisible = true;
            this.notifyItemInserted(this.getJourneyDetailsFragmentPosition());
        }
    }

    public void hideJourneyDetailsFragment() {
        // journeyId is cleared even when the page was already hidden.
        this.journeyId = null;
        if (this.isJourneyDetailsFragmentVisible) {
            this.isJourneyDetailsFragmentVisible = false;
            this.notifyItemRemoved(this.getJourneyDetailsFragmentPosition());
        }
    }

    public int getJourneyDetailsFragmentPosition() {
        return 1;
    }

    public int getJourneyListFragmentPosition() {
        return 0;
    }
}
