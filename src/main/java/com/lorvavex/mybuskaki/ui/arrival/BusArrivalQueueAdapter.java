/*
 * Turns the per-service arrival list held by the base adapter into one flat, time-ordered queue of
 * rows for an Android list view. Any change of bus stop, arrival data or filter goes through
 * refreshDisplay, which rebuilds displayList from scratch and notifies the view. getCount, getItem
 * and getView read only that list. With filtering on, services outside the filter collapse into
 * "services between" rows placed before the next kept arrival. Services that are not in operation
 * or have no timing are gathered into one trailing row. Each row object binds itself onto a
 * recycled holder.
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
import java.util.LinkedList;
import java.util.List;

public class BusArrivalQueueAdapter extends BusArrivalBaseAdapter {

    /**
     * Replaced as a whole, never edited in place, and always followed by notifyDataSetChanged, so
     * the list view's count and positions stay consistent with it.
     */
    private List<BusArrivalQueueDisplayInfo> displayList = new ArrayList<>();
    private final OnBusServiceSelectListener onBusServiceSelectListener;
    private final NonOperatingServicesListener nonOperatingServicesListener;

    public BusArrivalQueueAdapter(Context context,
                                  OnBusServiceSelectListener onBusServiceSelectListener,
                                  NonOperatingServicesListener nonOperatingServicesListener) {

        super(context);
        this.onBusServiceSelectListener = onBusServiceSelectListener;
        this.nonOperatingServicesListener = nonOperatingServicesListener;
    }

    @Override
    public void setBusStop(BusStop busStop, List<String> services) {

        Logger.debug("#: setting bus stop:: %s", busStop.getBusStopId());
        // The base call must come first so that refreshDisplay builds from the new stop's data.
        super.setBusStop(busStop, services);

        refreshDisplay();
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

        // Positions are used as ids, so ids are not stable across rebuilds, which reorder rows.
        return position;
    }

    @Override
    public int getItemViewType(int position) {

        // Yields 0 to 4, inside the range promised by getViewTypeCount.
        return displayList.get(position).getItemViewType();
    }

    @Override
    public int getViewTypeCount() {

        return BusArrivalQueueDisplayInfo.getTotalItemViewTypes();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final BusArrivalQueueDisplayInfo item = displayList.get(position);
        View rowView = convertView;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // ListView only hands back a convertView of the same view type, so a recycled row already
        // has a holder that matches this item's layout.
        if (convertView == null) {
            rowView = inflater.inflate(item.getViewResourceId(), parent, false);
            rowView.setTag(new BusArrivalQueueHolder(rowView));
        }

        final BusArrivalQueueHolder holder = (BusArrivalQueueHolder) rowView.getTag();

        // The adapter itself is passed so the non-operating services view can act on it.
        item.setView(context, holder, onBusServiceSelectListener, nonOperatingServicesListener, this);

        return rowView;
    }

    @Override
    public void updateBusArrivalInfo(BusStopArrivalInfo arrivalInfo) {

        try {

            Logger.debug("#: updating bus arrival info..");
            // Drops a late response for a stop the user has already left, compared against the
            // stop set by setBusStop.
            if (!arrivalInfo.getBusStopId().equals(busStop.getBusStopId())) {

                Logger.debug("#: bus stop changed since last arrival timing request, ignored.");
                return;
            }

            // The base stores the new data before the rebuild reads it.
            super.updateBusArrivalInfo(arrivalInfo);
            refreshDisplay();
        }
        catch (Exception ex) {

            // Any failure is logged and swallowed, and the previous rows stay on screen.
            Logger.error(ex);
        }
    }

    @Override
    public void onFilterToggled() {

        refreshDisplay();
    }

    private void refreshDisplay() {

        displayList = generateBusArrivalQueueDisplayInfoList();
        notifyDataSetChanged();
    }

    /**
     * Builds rows in five passes: it expands services into arrival rows, sorts them, applies the
     * filter, sets the timing flags, and then appends the non-operating row.
     */
    private List<BusArrivalQueueDisplayInfo> generateBusArrivalQueueDisplayInfoList() {

        final List<String> serviceFilter = getFilter();
        final LinkedList<BusArrivalQueueDisplayInfo> list = new LinkedList<>();

        final List<BusServiceBriefInfo> nonOperatingServices = new ArrayList<>(this.list.size());
        // Stays true only if no stopping service produced an arrival row, and then selects the
        // ONLY variant of the trailing row.
        boolean all = true;

        for (BusServiceArrivalInfo item : this.list) {

            // Services that do not stop here get no row of any kind.
            if (item.isStopBy()) {

                if ("In Operation".equals(item.getStatus())) {

                    boolean exist = false;

                    // Each service yields up to three rows, one per bus that has an arrival time.
                    if ((item.getNextBus() != null) && (item.getNextBus().getArrivalTime() != null)) {

                        list.add(new BusArrivalQueueDisplayInfo(item, item.getNextBus(), false));
                        exist = true;
                    }

                    if ((item.getSubsequentBus() != null) && (item.getSubsequentBus().getArrivalTime() != null)) {

                        list.add(new BusArrivalQueueDisplayInfo(item, item.getSubsequentBus(), false));
                        exist = true;
                    }

                    if ((item.getThirdBus() != null) && (item.getThirdBus().getArrivalTime() != null)) {

                        list.add(new BusArrivalQueueDisplayInfo(item, item.getThirdBus(), false));
                        exist = true;
                    }

                    // A service marked in operation but with no timed bus is treated as
                    // non-operating.
                    if (!exist) {

                        nonOperatingServices.add(new BusServiceBriefInfo(item.getBusService(), item.isShowDestination(),
                                item.isShowVisit()));
                    } else {

                        all = false;
                    }
                } else {

                    nonOperatingServices.add(new BusServiceBriefInfo(item.getBusService(), item.isShowDestination(),
                            item.isShowVisit()));
                }
            }
        }

        // Orders the whole queue by arrival time across all services.
        ListHelper.sort(list, (c1, c2) ->

                c1.getBusArrivalInfo().getArrivalTime()
                        .compareTo(c2.getBusArrivalInfo().getArrivalTime()));

        ListHelper.sort(nonOperatingServices, (c1, c2) ->

                c1.getBusService().getNormalizedServiceNumber()
                        .compareTo(
                                c2.getBusService().getNormalizedServiceNumber()));

        // Filtering applies only when it is switched on and the filter is non-empty. Queue rows
        // are matched by key, and non-operating services by service number.
        if (filtered && serviceFilter.size() > 0) {

            final LinkedList<BusArrivalQueueDisplayInfo> filteredList = new LinkedList<>();
            final StringBuffer buf = new StringBuffer();
            int serviceBet = 0;

            for (BusArrivalQueueDisplayInfo item : list) {

                final BusServiceArrivalInfo busServiceArrivalInfo = item.getBusServiceArrivalInfo();

                if (serviceFilter.contains(busServiceArrivalInfo.getKey())) {

                    // Example: rows A(2), B(3), C(5), A(7) with filter {A}. A(2) is kept. B and C
                    // give serviceBet 2 and buf "B, C". At A(7) a between-row carrying A(7)'s
                    // arrival info is added first, then A(7). Skipped services after the last kept
                    // row leave no row.
                    if (serviceBet > 0) {

                        filteredList.add(new BusArrivalQueueDisplayInfo(serviceBet, buf.toString(),
                                item.getBusArrivalInfo()));

                        serviceBet = 0;
                        buf.setLength(0);
                    }

                    filteredList.add(item);
                } else {

                    serviceBet += 1;

                    if (buf.length() > 0) {
                        buf.append(", ");
                    }

                    buf.append(busServiceArrivalInfo.getBusService().getServiceNumber());
                }
            }

            // The same list object is cleared and refilled, so later steps and the return value
            // use it.
            list.clear();

            // The loop walks backwards so that remove(i) never shifts an index still to be
            // visited.
            for (int i=nonOperatingServices.size() - 1; i>=0; i--) {

                final BusServiceBriefInfo briefInfo = nonOperatingServices.get(i);
                if (!serviceFilter.contains(briefInfo.getBusService().getServiceNumber())) {

                    nonOperatingServices.remove(i);
                }
            }

            list.addAll(filteredList);
        }

        // Only the first queue row of each distinct minute value shows its timing, and only the
        // first of those gets bold text. Example: minutes 1, 1, 4 give bold timing, then hidden,
        // then normal timing. Between-rows are skipped.
        int initialArrivalTime = -1;
        boolean isFirstItemInTiming = true;

        for (BusArrivalQueueDisplayInfo item : list) {

            if (item.getDisplayType() == BusArrivalQueueDisplayInfo.QUEUE) {

                final int arrivalTimeInMinutes = item.getBusArrivalInfo().getArrivalTimeInMinutes();

                if (arrivalTimeInMinutes != initialArrivalTime) {

                    item.setShowTiming(true);
                    item.setShowBiggerFont(isFirstItemInTiming);

                    initialArrivalTime = arrivalTimeInMinutes;
                    isFirstItemInTiming = false;
                } else {

                    item.setShowTiming(false);
                }
            }
        }

        // The non-operating row always goes last.
        if (nonOperatingServices.size() > 0) {

            list.add(new BusArrivalQueueDisplayInfo(nonOperatingServices, all));
        }

        return list;
    }
}
