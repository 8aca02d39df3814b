/*
 * Models one row of the arrival queue, whose kind is fixed by the chosen constructor: a single bus
 * arrival, a count of filtered-out services, or a list of non-operating services. Only the fields
 * of that kind are set, and the rest stay null, zero or false. The adapter uses getItemViewType
 * and getViewResourceId to pick and recycle layouts, then calls setView to bind the row onto a
 * BusArrivalQueueHolder.
 */
package com.lorvavex.mybuskaki.ui.arrival;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.BusArrivalInfo;
import com.lorvavex.mybuskaki.domain.BusServiceArrivalInfo;
import com.lorvavex.mybuskaki.domain.BusServiceBriefInfo;
import com.lorvavex.mybuskaki.ui.views.NonOperatingServicesListener;
import com.lorvavex.mybuskaki.util.SnackbarHelper;

import java.util.List;

public class BusArrivalQueueDisplayInfo {

    /**
     * Type values start at 1. getItemViewType subtracts 1, giving ListView view types 0 to 4, so a
     * new type also needs getTotalItemViewTypes raised.
     */
    public static final int QUEUE = 1;
    public static final int SERVICES_BETWEEN = 2;
    public static final int NON_OPERATING_BUS_SERVICES = 3;
    public static final int NON_OPERATING_BUS_SERVICES_ONLY = 4;
    public static final int SPACER = 5;

    private BusServiceArrivalInfo busServiceArrivalInfo;
    private final int displayType;
    private BusArrivalInfo busArrivalInfo;
    private int servicesBetween;
    private String services;
    private boolean showTiming;
    private boolean showBiggerFont;
    private List<BusServiceBriefInfo> nonOperatingBusServices;

    /**
     * The adapter later overwrites showTiming and the bold flag, which it derives from
     * neighbouring rows.
     */
    public BusArrivalQueueDisplayInfo(BusServiceArrivalInfo busServiceArrivalInfo, BusArrivalInfo busArrivalInfo,
                                      boolean showTiming) {

        this.displayType = BusArrivalQueueDisplayInfo.QUEUE;
        this.busServiceArrivalInfo = busServiceArrivalInfo;
        this.busArrivalInfo = busArrivalInfo;
        this.showTiming = showTiming;
        this.showBiggerFont = false;
    }

    /**
     * all selects the ONLY variant, which reaches the view as the final true argument in setView.
     */
    public BusArrivalQueueDisplayInfo(List<BusServiceBriefInfo> nonOperatingBusServices, boolean all) {

        this.displayType = all ? BusArrivalQueueDisplayInfo.NON_OPERATING_BUS_SERVICES_ONLY :
                BusArrivalQueueDisplayInfo.NON_OPERATING_BUS_SERVICES;
        this.nonOperatingBusServices = nonOperatingBusServices;
    }

    /**
     * Carries the arrival info of the next kept bus but no service info, so
     * getBusServiceArrivalInfo is null for this type.
     */
    public BusArrivalQueueDisplayInfo(int servicesBetween, String services, BusArrivalInfo busArrivalInfo) {

        this.displayType = BusArrivalQueueDisplayInfo.SERVICES_BETWEEN;
        this.servicesBetween = servicesBetween;
        this.services = services;
        this.busArrivalInfo = busArrivalInfo;
    }

    public BusArrivalInfo getBusArrivalInfo() {

        return busArrivalInfo;
    }


    public BusServiceArrivalInfo getBusServiceArrivalInfo() {

        return busServiceArrivalInfo;
    }

    public int getDisplayType() {

        return displayType;
    }

    public List<BusServiceBriefInfo> getNonOperatingBusServices() {

        return nonOperatingBusServices;
    }

    public int getServicesBetween() {

        return servicesBetween;
    }

    public boolean isShowBiggerFont() {
        return showBiggerFont;
    }

    public void setShowBiggerFont(boolean showBiggerFont) {
        this.showBiggerFont = showBiggerFont;
    }

    public boolean isShowTiming() {
        return showTiming;
    }

    public void setShowTiming(boolean showTiming) {

        this.showTiming = showTiming;
    }

    public int getItemViewType() {

        return displayType - 1;
    }

    public static int getTotalItemViewTypes() {

        // Must match the number of type constants, because ListView requires every view type to be
        // below this count.
        return 5;
    }

    public int getViewResourceId() {

        // Both non-operating variants share one layout and differ only in the flag passed in
        // setView. Unknown types fall back to the queue layout.
        switch (displayType) {

            case BusArrivalQueueDisplayInfo.SPACER:

                return R.layout.list_arrival_queue_spacer;

            case BusArrivalQueueDisplayInfo.QUEUE:

                return R.layout.list_arrival_queue;

            case BusArrivalQueueDisplayInfo.NON_OPERATING_BUS_SERVICES:
            case BusArrivalQueueDisplayInfo.NON_OPERATING_BUS_SERVICES_ONLY:

                return R.layout.list_arrival_non_operating;

            case BusArrivalQueueDisplayInfo.SERVICES_BETWEEN:

                return R.layout.list_arrival_queue_services_bet;
            default:

                return R.layout.list_arrival_queue;
        }
    }

    public void setView(final Context context, BusArrivalQueueHolder holder,
                        final OnBusServiceSelectListener onBusServiceSelectListener,
                        final NonOperatingServicesListener nonOperatingServicesListener,
                        final BusArrivalQueueAdapter adapter) {

        // This is null for non-queue rows and is read only in the QUEUE branch.
        final BusServiceArrivalInfo busServiceArrivalInfo = getBusServiceArrivalInfo();

        switch (displayType) {

            case BusArrivalQueueDisplayInfo.QUEUE:

                holder.servicePlate.setBusService(busServiceArrivalInfo.getBusService(),
                        busServiceArrivalInfo.isShowDestination(), busServiceArrivalInfo.isShowVisit());
                // The arrival info fills in the timing and visual parts of the row itself, hiding
                // the time when showTiming is false.
                getBusArrivalInfo().setQueueDisplay(context, holder, isShowTiming());

                // Both branches set the typeface because the holder is recycled, and bold would
                // otherwise carry over to the wrong row.
                if (isShowBiggerFont()) {

                    holder.nextBusArrivalPanel.setTypeface(null, Typeface.BOLD);
                } else {

                    holder.nextBusArrivalPanel.setTypeface(null, Typeface.NORMAL);
                }

                // only arrival info obtained from source 1 allows selecting the service
                if (busServiceArrivalInfo.getSource() == BusServiceArrivalInfo.SOURCE_DATABASE) {

                    // The listener is set on every bind so that a recycled plate never keeps the
                    // previous row's service. The negated departure flag goes with the service.
                    holder.servicePlate.setOnClickListener(v ->

                        onBusServiceSelectListener.onBusServiceSelect(
                                busServiceArrivalInfo.getBusService(), !busServiceArrivalInfo.isDeparture()));
                } else {

                    // Other sources only show a snackbar message.
                    holder.servicePlate.setOnClickListener(v ->

                        SnackbarHelper.show(v, R.string.msg_no_bus_info));
                }

                // Returning false for departures leaves the long press unconsumed.
                holder.servicePlate.setOnLongClickListener(v -> {

                    if (!busServiceArrivalInfo.isDeparture()) {

                        onBusServiceSelectListener.onBusServiceLongClick(
                                busServiceArrivalInfo.getBusService());
                        return true;
                    }

                    return false;
                });

                break;

            case BusArrivalQueueDisplayInfo.SERVICES_BETWEEN:

                // With servicesBetween 2 and services "B, C", the plural string is formatted with
                // 2 and "B, C". A count of 1 uses the singular string.
                final View.OnClickListener showBusServicesBet = new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        SnackbarHelper.show(view,
                                String.format(context.getString(servicesBetween > 1 ?
                                        R.string.hint_n_bus_bet_timings : R.string.hint_1_bus_bet_timings),
                                        servicesBetween, services));
                    }
                };

                // The row shows only the count, and tapping the text, arrow or bus icon reveals
                // the names.
                holder.text.setText(
                        String.valueOf(getServicesBetween()));
                holder.text.setOnClickListener(showBusServicesBet);
                holder.arrow.setOnClickListener(showBusServicesBet);
                holder.busIcon.setOnClickListener(showBusServicesBet);

                break;

            case BusArrivalQueueDisplayInfo.NON_OPERATING_BUS_SERVICES:

                holder.nonOperatingServices.setNonOperatingBusServices(getNonOperatingBusServices(),
                        adapter, onBusServiceSelectListener, nonOperatingServicesListener, false);

                break;

            case BusArrivalQueueDisplayInfo.NON_OPERATING_BUS_SERVICES_ONLY:

                holder.nonOperatingServices.setNonOperatingBusServices(getNonOperatingBusServices(),
                        adapter, onBusServiceSelectListener, nonOperatingServicesListener, true);

                break;
        }
    }
}
