/*
 * ListView adapter that turns the base adapter's arrival entries into display rows. Each change of
 * stop, arrival result or filter toggle rebuilds the whole row list and notifies the list view.
 * Rows supply their own layout and view type and bind themselves through a view holder. Operating
 * services get one row each, followed by a single row that gathers every listed service without an
 * arrival time.
 */
package com.lorvavex.mybuskaki.ui.arrival;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvavex.mybuskaki.domain.BusServiceArrivalInfo;
import com.lorvavex.mybuskaki.domain.BusServiceBriefInfo;
import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.domain.BusStopArrivalInfo;
import com.lorvavex.mybuskaki.ui.views.NonOperatingServicesListener;
import com.lorvavex.mybuskaki.util.ListHelper;
import com.lorvavex.mybuskaki.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class BusArrivalListAdapter extends BusArrivalBaseAdapter {

    private final OnBusServiceSelectListener onBusServiceSelectListener;
    private final NonOperatingServicesListener nonOperatingServicesListener;
    /**
     * Rows currently shown; refreshDisplay replaces the whole list and never edits it in place.
     */
    private List<BusArrivalListDisplayInfo> displayList = new ArrayList<>();

    public BusArrivalListAdapter(Context context, OnBusServiceSelectListener onBusServiceSelectListener, NonOperatingServicesListener nonOperatingServicesListener) {
        super(context);
        this.onBusServiceSelectListener = onBusServiceSelectListener;
        this.nonOperatingServicesListener = nonOperatingServicesListener;
    }

    @Override
    public void setBusStop(BusStop busStop, List<String> allFilterList) {
        super.setBusStop(busStop, allFilterList);
        refreshDisplay();
    }

    // Bus arrival timings
    @Override
    public void updateBusArrivalInfo(BusStopArrivalInfo result) {
        try {
            Logger.debug("#: updating bus arrival info..");

            // Drops results for a stop other than the current one, such as a slow response that
            // arrives after the stop was switched.
            if (!result.getBusStopId().equals(busStop.getBusStopId())) {
                Logger.debug("#: bus stop changed since last arrival timing request, ignored.");
                return;
            }

            super.updateBusArrivalInfo(result);
            refreshDisplay();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void refreshDisplay() {
        displayList = generateBusArrivalDisplayInfoList();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return displayList.size();
    }

    @Override
    public Object getItem(int position) {
        return displayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so an id does not stay with a service across refreshes.
        return position;
    }

    /**
     * The view type comes from the row, so a recycled view is reused only for a row with the same
     * layout.
     */
    @Override
    public int getItemViewType(int position) {
        return displayList.get(position).getItemViewType();
    }

    @Override
    public int getViewTypeCount() {
        return BusArrivalListDisplayInfo.getTotalItemViewTypes();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        BusArrivalListDisplayInfo info = displayList.get(position);

        View view;
        BusArrivalListHolder holder;
        // Inflates the row's own layout on first use and keeps a holder in the view's tag;
        // recycled views reuse that holder.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(info.getViewResourceId(), parent, false);
            holder = new BusArrivalListHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (BusArrivalListHolder)view.getTag();
        }


        info.setView(context, holder, onBusServiceSelectListener, nonOperatingServicesListener, this);
        return view;
    }

    @Override
    public void onFilterToggled() {
        refreshDisplay();
    }

    private List<BusArrivalListDisplayInfo> generateBusArrivalDisplayInfoList() {

        List<String> filter = getFilter();

        List<BusArrivalListDisplayInfo> list = new ArrayList<>(this.list.size());
        List<BusServiceBriefInfo> nonOperatingBusServices = new ArrayList<>();

        for(BusServiceArrivalInfo info : this.list) {
            // A service is listed only if it stops here and, when filtering is on, the selection
            // is empty or contains its key.
            if (info.isStopBy() && (!filtered || (filter.size() == 0 || filter.contains(info.getKey())))) {
                if (info.hasArrivalTime()) {
                    BusArrivalListDisplayInfo item = BusArrivalListDisplayInfo.newBusArrivalInfoDisplayInfo(info);
                    list.add(item);
                } else {
                    nonOperatingBusServices.add(new BusServiceBriefInfo(info.getBusService(), info.isShowDestination(), info.isShowVisit()));
                }
            }
        }

        // Both groups are sorted by normalized service number, and the combined non-operating row
        // always comes after the operating rows.
        ListHelper.sort(list, (item1, item2) -> item1.getBusArrivalInfo().getBusService().getNormalizedServiceNumber().compareTo(item2.getBusArrivalInfo().getBusService().getNormalizedServiceNumber()));
        ListHelper.sort(nonOperatingBusServices, (item1, item2) -> item1.getBusService().getNormalizedServiceNumber().compareTo(item2.getBusService().getNormalizedServiceNumber()));

        // Tells the trailing row whether it is the only content of the list.
        boolean isOperatingServiceAbsent = (list.size() == 0);
        if (nonOperatingBusServices.size() > 0) {
            BusArrivalListDisplayInfo item = BusArrivalListDisplayInfo.newNonOperatingBusServicesDisplayInfo(nonOperatingBusServices, isOperatingServiceAbsent);
            list.add(item);
        }

        return list;
    }
}
