/*
 * Supplies the arrival pager's pages in a fixed order: map (only when location tracking was on at
 * construction), stop list, bus stop, then opposite bus stop. The two stop pages are switched on
 * and off through the show/hide methods, which change the page count and notify the pager. The
 * position getters tell callers where each page sits.
 */
package com.lorvavex.mybuskaki.ui.arrival;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.lorvavex.mybuskaki.domain.Preferences;
import com.lorvavex.mybuskaki.ui.arrival.busstop.BusStopFragment;
import com.lorvavex.mybuskaki.ui.arrival.busstoplist.BusStopListFragment;
import com.lorvavex.mybuskaki.ui.arrival.map.MapFragment;
import com.lorvavex.mybuskaki.util.Logger;

public class ArrivalPagerAdapter extends FragmentStateAdapter {

    /**
     * Read once from preferences, so a later change to tracking takes effect only with a new
     * adapter.
     */
    private final boolean isMapFragmentVisible;
    private boolean isBusStopFragmentVisible;
    private boolean isOppositeBusStopFragmentVisible;

    public ArrivalPagerAdapter(ArrivalFragment arrivalFragment) {
        super(arrivalFragment.getChildFragmentManager(), arrivalFragment.getLifecycle());
        isMapFragmentVisible = Preferences.isLocationTrackingEnabled(arrivalFragment.getContext());
        isBusStopFragmentVisible = false;
        isOppositeBusStopFragmentVisible = false;
    }

    @Override
    public Fragment createFragment(int position) {
        // Return a NEW fragment instance in createFragment(int)
        Logger.debug("#: position: %d, isMapFragmentVisible: %s, isBusStopFragmentVisible: %s", position, isMapFragmentVisible, isBusStopFragmentVisible);
        // With the map, the order is map 0, list 1, stop 2, opposite 3; without it, list 0, stop
        // 1, opposite 2. The flag passed to BusStopFragment is true only at the opposite-stop
        // position.
        if (isMapFragmentVisible) {
            if (isBusStopFragmentVisible) {
                switch(position) {
                    case 0:
                        return MapFragment.newInstance();
                    case 2:
                        return BusStopFragment.newInstance(false);
                    case 3:
                        return BusStopFragment.newInstance(true);
                    default:
                        return BusStopListFragment.newInstance();
                }
            } else {
                switch(position) {
                    case 0:
                        return MapFragment.newInstance();
                    default:
                        return BusStopListFragment.newInstance();
                }
            }
        } else {
            switch(position) {
                case 1:
                    return BusStopFragment.newInstance(false);
                case 2:
                    return BusStopFragment.newInstance(true);
                default:
                    return BusStopListFragment.newInstance();
            }
        }
    }

    @Override
    public int getItemCount() {
        // Example: tracking on with both stop pages shown gives 1 + 1 + 1 + 1 = 4; tracking off
        // with no stop pages gives only the list, 1.
        int total = 0;
        total += (isMapFragmentVisible) ? 1 : 0;
        total += 1; // for bus stop list fragment
        total += (isBusStopFragmentVisible) ? 1 : 0;
        total += (isOppositeBusStopFragmentVisible) ? 1 : 0;
        return total;
    }

    public int getMapFragmentPosition() {
        return 0;
    }

    public int getBusStopListFragmentPosition() {
        return (isMapFragmentVisible) ? 1 : 0;
    }

    /**
     * Returned whether or not the page is currently shown, so callers show the page before moving
     * to it.
     */
    public int getBusStopFragmentPosition() {
        return (isMapFragmentVisible) ? 2 : 1;
    }

    public int getOppositeBusStopFragmentPosition() {
        return (isMapFragmentVisible) ? 3 : 2;
    }

    /**
     * notifyDataSetChanged runs only on an actual change, so repeated calls from observers do not
     * rebuild the pages.
     */
    public void showBusStopFragment() {
        if (!isBusStopFragmentVisible) {
            isBusStopFragmentVisible = true;
            notifyDataSetChanged();
        }
    }

    public void hideBusStopFragment() {
        if (isBusStopFragmentVisible) {
            isBusStopFragmentVisible = false;
            notifyDataSetChanged();
        }
    }

    public void showOppositeBusStopFragment() {
        if (!isOppositeBusStopFragmentVisible) {
            isOppositeBusStopFragmentVisible = true;
            notifyDataSetChanged();
        }
    }

    public void hideOppositeBusStopFragment() {
        if (isOppositeBusStopFragmentVisible) {
            isOppositeBusStopFragmentVisible = false;
            notifyDataSetChanged();
        }
    }
}
