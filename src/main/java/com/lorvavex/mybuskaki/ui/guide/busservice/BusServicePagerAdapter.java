/*
 * Supplies the four tabs of a bus service screen (overview, schedule, route and map), each a new
 * fragment for the stored service number and direction. setBusService only changes the stored
 * values. A notifyDataSetChanged call afterwards makes the pager rebuild its pages, because
 * getItemPosition always answers POSITION_NONE.
 */
package com.lorvavex.mybuskaki.ui.guide.busservice;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.lorvavex.mybuskaki.R;

public class BusServicePagerAdapter extends FragmentStatePagerAdapter {
    private final String[] titles;
    private String source, destination, serviceNumber, direction;

    public BusServicePagerAdapter(Fragment fragment, String serviceNumber, String direction) {
        super(fragment.getChildFragmentManager());
        Context context = fragment.getContext();
        this.serviceNumber = serviceNumber;
        this.direction = direction;
        titles = new String[] {
                context.getString(R.string.title_overview),
                context.getString(R.string.title_schedule),
                context.getString(R.string.title_route),
                context.getString(R.string.title_map)
        };
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 and any unmatched value fall through to the overview page.
        switch (position) {
            case 1:
                return BusServiceScheduleFragment.newInstance(null, serviceNumber, direction, 1);
            case 2:
                return BusServiceRouteFragment.newInstance(null, serviceNumber, direction, 1);
            case 3:
                return BusServiceMapFragment.newInstance(serviceNumber, direction);
        }
        return BusServiceOverviewFragment.newInstance(serviceNumber, direction);
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    /**
     * Source and destination are only stored and returned here.
     */
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setBusService(String serviceNumber, String direction) {
        this.serviceNumber = serviceNumber;
        this.direction = direction;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every existing page as stale on notifyDataSetChanged, so the pages
        // are recreated with the current service and direction.
        return POSITION_NONE;
    }
}
