/*
 * Feeds BusServiceFragment's direction pager with exactly two BusServiceDirectionFragment pages,
 * direction "1" at position 0 and "2" at position 1, each titled with a stop name. setBusService
 * refreshes the service number and the start and end names used for those titles.
 */
package com.lorvavex.mybuskaki.ui.guide.busservice;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.BusService;
import com.lorvavex.mybuskaki.util.Logger;

public class BusServiceDirectionPagerAdapter extends FragmentStatePagerAdapter {
    private final Context context;

    private String serviceNumber;
    private String source;
    private String destination;

    public BusServiceDirectionPagerAdapter(@NonNull BusServiceFragment fragment, String serviceNumber) {
        super(fragment.getChildFragmentManager());
        this.context = fragment.getContext();
        this.serviceNumber = serviceNumber;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return BusServiceDirectionFragment.newInstance(serviceNumber,
                position == 0 ? "1" : "2");
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // Position 0 is titled with the end or loop name and position 1 with the start name; both
        // names are null until setBusService runs.
        return String.format(context.getString(R.string.msg_to_n), position == 0 ? destination : source);
    }

    public void setBusService(BusService busService) {
        Logger.debug("#: setting service number: %s", busService.getServiceNumber());
        this.serviceNumber = busService.getServiceNumber();
        this.source = busService.getStartBusStopName(context);
        this.destination = busService.getEndBusStopOrLoopName(context);
        // Existing pages are not recreated, because getItemPosition is not overridden; they pick
        // up new numbers through their own view-model observer, while getItem uses the stored
        // number for pages created later.
        notifyDataSetChanged();
    }
}
