/*
 * Supplies GuideFragment's pager with at most two child fragments: the service list at position 0
 * and a bus service page at position 1 that exists only while the visible flag is set. Showing and
 * hiding update the flag and notify the pager of an insertion or removal at position 1.
 */
package com.lorvavex.mybuskaki.ui.guide;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.lorvavex.mybuskaki.ui.guide.busservice.BusServiceFragment;
import com.lorvavex.mybuskaki.ui.guide.busservicelist.BusServiceListFragment;

public class GuidePagerAdapter extends FragmentStateAdapter {
    private boolean isBusServiceFragmentVisible = false;

    public GuidePagerAdapter(@NonNull Fragment fragment) {
        super(fragment.getChildFragmentManager(), fragment.getLifecycle());
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Any position other than 1 produces the list fragment.
        if (position == getBusServiceFragmentPosition()) {
            return BusServiceFragment.newInstance();
        } else {
            return BusServiceListFragment.newInstance();
        }
    }

    @Override
    public int getItemCount() {
        return isBusServiceFragmentVisible ? 2 : 1;
    }

    public void showBusServiceFragment() {
        // The guard keeps the flag and the notifications in step; notifying a second insert would
        // describe an item that getItemCount never reports.
        if (!isBusServiceFragmentVisible) {
            isBusServiceFragmentVisible = true;
            notifyItemInserted(getBusServiceFragmentPosition());
        }
    }

    public void hideBusServiceFragment() {
        if (isBusServiceFragmentVisible) {
            isBusServiceFragmentVisible = false;
            notifyItemRemoved(getBusServiceFragmentPosition());
        }
    }

    public int getBusServiceListFragmentPosition() {
        return 0;
    }

    public int getBusServiceFragmentPosition() {
        return 1;
    }
}
