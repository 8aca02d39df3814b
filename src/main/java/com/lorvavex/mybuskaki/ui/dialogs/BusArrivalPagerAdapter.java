/*
 * Supplies the pages of BusArrivalDialog's pager from its mode bits, in the fixed order arrival,
 * schedule, route, skipping any page whose bit is clear. getCount counts the three page bits, and
 * the position helpers work out where each page lands. getItem and getPageTitle compare a position
 * against those helpers. All page fragments are built from the same stop id, service number,
 * direction and visit.
 */
package com.lorvavex.mybuskaki.ui.dialogs;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.BusService;
import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.ui.arrival.BusArrivalLocationFragment;
import com.lorvavex.mybuskaki.ui.guide.busservice.BusServiceRouteFragment;
import com.lorvavex.mybuskaki.ui.guide.busservice.BusServiceScheduleFragment;

public class BusArrivalPagerAdapter extends FragmentStatePagerAdapter {

    private final Context context;
    private final BusStop busStop;
    private final BusService busService;
    private final int mode;

    public BusArrivalPagerAdapter(Fragment fragment, BusStop busStop, BusService busService, int mode) {
        // Uses the host fragment's child fragment manager, so the page fragments are scoped to
        // that fragment.
        super(fragment.getChildFragmentManager());

        // Kept for the page titles and read once, at construction.
        context = fragment.getContext();
        this.busStop = busStop;
        this.busService = busService;
        this.mode = mode;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;

        // Any position that is neither the arrival nor the schedule position yields the route
        // page.
        if (position == getArrivalPosition()) {
            fragment = BusArrivalLocationFragment.newInstance(
                    busStop.getBusStopId(), busService.getServiceNumber(), busService.getDirection(),  busService.getVisit());

        } else if (position == getSchedulePosition()) {
            fragment = BusServiceScheduleFragment.newInstance(
                    busStop.getBusStopId(), busService.getServiceNumber(), busService.getDirection(), busService.getVisit());

        } else {
            fragment = BusServiceRouteFragment.newInstance(
                    busStop.getBusStopId(), busService.getServiceNumber(), busService.getDirection(), busService.getVisit());
        }

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position == getArrivalPosition()) {
            return context.getString(R.string.title_arrival);
        } else if (position == getSchedulePosition()) {
            return context.getString(R.string.title_schedule);
        } else if (position == getRoutePosition()) {
            return context.getString(R.string.title_route);
        }

        // Returned for positions that match no page.
        return null;
    }

    @Override
    public int getCount() {
        // Only the three page bits count, so MODE_ALL (0x1F) gives 3 and MODE_SCHEDULE_AND_ROUTE
        // (0x06) gives 2.
        return ((mode & BusArrivalDialog.MODE_ARRIVAL) != 0 ? 1 : 0)
                + ((mode & BusArrivalDialog.MODE_SCHEDULE) != 0 ? 1 : 0)
                + ((mode & BusArrivalDialog.MODE_ROUTE) != 0 ? 1 : 0);
    }

    private int getArrivalPosition() {
        // Returns -1 when the arrival bit is clear, so no real position matches it.
        return (mode & BusArrivalDialog.MODE_ARRIVAL) != 0 ? 0 : -1;
    }

    private int getSchedulePosition() {
        // Schedule comes right after arrival when arrival is present and first otherwise, so with
        // 0x06 it is 0.
        return (mode & BusArrivalDialog.MODE_ARRIVAL) == 0 ? 0 : 1;
    }

    private int getRoutePosition() {
        // Counts the pages before route: with 0x06 this is 0 + 1 = 1, and with 0x1F it is 2.
        return ((mode & BusArrivalDialog.MODE_ARRIVAL) != 0 ? 1 : 0) + ((mode & BusArrivalDialog.MODE_SCHEDULE) != 0 ? 1 : 0);
    }
}
