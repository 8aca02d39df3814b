/*
 * Wraps one row of the bus arrival list, which holds either one service's arrival timings or a
 * group of services that are not operating, and binds that row to a view holder. Rows are built
 * only through the two factory methods. Each factory sets the type and the matching payload and
 * leaves the other payload null. An adapter uses the type to pick a layout and a view type, then
 * calls setView with a holder built from that layout to fill it and wire its click handlers.
 */
package com.lorvavex.mybuskaki.ui.arrival;

import android.content.Context;
import android.view.View;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.BusServiceArrivalInfo;
import com.lorvavex.mybuskaki.domain.BusServiceBriefInfo;
import com.lorvavex.mybuskaki.ui.views.NonOperatingServicesListener;
import com.lorvavex.mybuskaki.util.SnackbarHelper;

import java.util.List;

public class BusArrivalListDisplayInfo {

    /**
     * Set only for BUS_ARRIVAL_INFO rows and null for the other two types.
     */
    private BusServiceArrivalInfo busArrivalInfo;

    /**
     * Set only for the two non-operating row types and null for arrival rows.
     */
    private List<BusServiceBriefInfo> nonOperatingBusServices;

    public static final int BUS_ARRIVAL_INFO = 1;

    public static final int NON_OPERATING_BUS_SERVICES = 2;

    /**
     * Uses the same layout as NON_OPERATING_BUS_SERVICES and differs only in passing true as the
     * last argument to the non-operating view.
     */
    public static final int NON_OPERATING_BUS_SERVICES_ONLY = 3;

    private int type;

    /**
     * Private, so every instance gets its type and payload from a factory method.
     */
    private BusArrivalListDisplayInfo() {
    }

    public static BusArrivalListDisplayInfo newBusArrivalInfoDisplayInfo(BusServiceArrivalInfo busArrivalInfo) {
        BusArrivalListDisplayInfo busArrivalListDisplayInfo = new BusArrivalListDisplayInfo();
        busArrivalListDisplayInfo.type = BUS_ARRIVAL_INFO;
        busArrivalListDisplayInfo.busArrivalInfo = busArrivalInfo;
        return busArrivalListDisplayInfo;
    }

    /**
     * nonOperatingOnly chooses between the two non-operating types, and the list reference is
     * stored as given.
     */
    public static BusArrivalListDisplayInfo newNonOperatingBusServicesDisplayInfo(List<BusServiceBriefInfo> nonOperatingBusServices, boolean nonOperatingOnly) {
        BusArrivalListDisplayInfo busArrivalListDisplayInfo = new BusArrivalListDisplayInfo();
        busArrivalListDisplayInfo.type = nonOperatingOnly ? NON_OPERATING_BUS_SERVICES_ONLY : NON_OPERATING_BUS_SERVICES;
        busArrivalListDisplayInfo.nonOperatingBusServices = nonOperatingBusServices;
        return busArrivalListDisplayInfo;
    }

    public BusServiceArrivalInfo getBusArrivalInfo() {
        return busArrivalInfo;
    }

    public List<BusServiceBriefInfo> getNonOperatingBusServices() {
        return nonOperatingBusServices;
    }

    public int getType() {
        return type;
    }

    /**
     * Must match the three type constants, because getItemViewType maps them onto 0 to 2.
     */
    public static int getTotalItemViewTypes() {
        return 3;
    }

    /**
     * Shifts the 1-based type to the 0-based view type that adapters expect: BUS_ARRIVAL_INFO (1)
     * gives 0 and NON_OPERATING_BUS_SERVICES_ONLY (3) gives 2.
     */
    public int getItemViewType() {
        return type-1;
    }

    /**
     * Both non-operating types share one layout, and a type outside the three constants yields 0.
     */
    public int getViewResourceId() {
        int resId = 0;
        switch( type ) {
            case BUS_ARRIVAL_INFO:
                resId = R.layout.list_arrival_list;
                break;
            case NON_OPERATING_BUS_SERVICES:
            case NON_OPERATING_BUS_SERVICES_ONLY:
                resId = R.layout.list_arrival_non_operating;
                break;
        }
        return resId;
    }

    /**
     * The holder must come from the layout that getViewResourceId returns for this type, because
     * each branch reads only the views of that layout.
     */
    public void setView(Context context, BusArrivalListHolder holder, OnBusServiceSelectListener onBusServiceSelectListener, NonOperatingServicesListener nonOperatingServicesListener, BusArrivalListAdapter adapter) {
        switch( type ) {
            case BUS_ARRIVAL_INFO: {
                final BusServiceArrivalInfo busServiceArrivalInfo = this.getBusArrivalInfo();
                holder.busPlate.setBusService(busServiceArrivalInfo.getBusService(), busServiceArrivalInfo.isShowDestination(), busServiceArrivalInfo.isShowVisit());
                // A tap opens the service only for arrival info from the database source, passing
                // the negated departure flag. Any other source shows a no-info message instead.
                if (busServiceArrivalInfo.getSource() == BusServiceArrivalInfo.SOURCE_DATABASE) {
                    holder.busPlate.setOnClickListener(v -> onBusServiceSelectListener.onBusServiceSelect(busServiceArrivalInfo.getBusService(), !busServiceArrivalInfo.isDeparture()));
                } else {
                    holder.busPlate.setOnClickListener(v -> SnackbarHelper.show(v, R.string.msg_no_bus_info));
                }
                // A long press is forwarded and consumed only for non-departure entries. Returning
                // false for departures leaves the event unconsumed.
                holder.busPlate.setOnLongClickListener(v -> {
                    if( !busServiceArrivalInfo.isDeparture() ) {
                        onBusServiceSelectListener.onBusServiceLongClick(busServiceArrivalInfo.getBusService());
                        return true;
                    } else {
                        return false;
                    }
                });

                // Each of the three buses writes itself into its own timing text and its indicator
                // views.
                if ( busServiceArrivalInfo.hasArrivalTime() ) {
                    busServiceArrivalInfo.getNextBus().setListDisplay(context, holder.timing1, holder.doubleDecked1, holder.nonWAB1, holder.load1);
                    busServiceArrivalInfo.getSubsequentBus().setListDisplay(context, holder.timing2, holder.doubleDecked2, holder.nonWAB2, holder.load2);
                    busServiceArrivalInfo.getThirdBus().setListDisplay(context, holder.timing3, holder.doubleDecked3, holder.nonWAB3, holder.load3);
                } else {
                    holder.timing1.setText( "");
                    holder.timing2.setText( "");
                    holder.timing3.setText( "");
                    holder.nonWAB1.setVisibility(View.INVISIBLE);
                    holder.nonWAB2.setVisibility(View.INVISIBLE);
                    holder.nonWAB3.setVisibility(View.INVISIBLE);
                    holder.doubleDecked1.setVisibility(View.INVISIBLE);
                    holder.doubleDecked2.setVisibility(View.INVISIBLE);
                    holder.doubleDecked3.setVisibility(View.INVISIBLE);
                    holder.load1.setVisibility(View.INVISIBLE);
                    holder.load2.setVisibility(View.INVISIBLE);
                    holder.load3.setVisibility(View.INVISIBLE);
                }
                break;
            }
            case NON_OPERATING_BUS_SERVICES: {
                holder.nonOperatingServices.setNonOperatingBusServices(this.getNonOperatingBusServices(), adapter, onBusServiceSelectListener, nonOperatingServicesListener, false);
                break;
            }
            // The only difference from the case above is true as the last argument.
            case NON_OPERATING_BUS_SERVICES_ONLY: {
                holder.nonOperatingServices.setNonOperatingBusServices(this.getNonOperatingBusServices(), adapter, onBusServiceSelectListener, nonOperatingServicesListener, true);
                break;
            }
        }
    }
}
