/*
 * Lists services that are not operating as tappable bus plates, one row per list entry in list
 * order. A tap reports the service to the select listener.
 */
package com.lorvavex.mybuskaki.ui.arrival;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.BusServiceBriefInfo;
import com.lorvavex.mybuskaki.ui.views.BusPlateView;

import java.util.List;

public class BusArrivalNonOperatingListAdapter extends BaseAdapter {

    private final Context context;

    private final List<BusServiceBriefInfo> list;

    private final OnBusServiceSelectListener onBusServiceSelectListener;

    /**
     * The listener may be null, and taps then do nothing.
     */
    public BusArrivalNonOperatingListAdapter(Context context, List<BusServiceBriefInfo> list, OnBusServiceSelectListener onBusServiceSelectListener) {
        this.context = context;
        this.list = list;
        this.onBusServiceSelectListener = onBusServiceSelectListener;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an item's id changes whenever items shift in the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        final BusServiceBriefInfo busServiceBriefInfo = list.get(position);

        // Reuses a recycled row when one is given and inflates a new one only otherwise. The plate
        // and click handler are rebound every time, so a reused row shows this position's service.
        if( view == null ) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_bus_service, parent, false);
        }

        BusPlateView busPlateView = view.findViewById( R.id.service_number );
        busPlateView.setBusService( busServiceBriefInfo.getBusService(), busServiceBriefInfo.isShowDestination(), busServiceBriefInfo.isShowVisit());
        busPlateView.setOnClickListener( v -> {
            if( onBusServiceSelectListener != null ) {
                // Always passes false as the second argument, unlike arrival rows, which pass the
                // negated departure flag.
                onBusServiceSelectListener.onBusServiceSelect( busServiceBriefInfo.getBusService(), false);
            }
        });

        return view;
    }
}
