/*
 * Backs a list view with bus services. The constructor turns the given BusService list into
 * display entries, and getView binds each entry to a BusPlateView inside a row layout. Tapping a
 * plate passes that entry's bus service to the select listener, with false as the second argument.
 */
package com.lorvavex.mybuskaki.ui.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.BusService;
import com.lorvavex.mybuskaki.ui.arrival.OnBusServiceSelectListener;
import com.lorvavex.mybuskaki.ui.guide.busservice.BusServiceDisplayInfo;
import com.lorvavex.mybuskaki.ui.views.BusPlateView;

import java.util.List;

/**
 * Displays a list of bus services.
 */
public class BusServiceListAdapter extends BaseAdapter {

    private final Context context;
    private final List<BusServiceDisplayInfo> list;
    private final OnBusServiceSelectListener onBusServiceSelectListener;

    public BusServiceListAdapter(Context context, List<BusService> list, OnBusServiceSelectListener onBusServiceSelectListener) {

        this.context = context;
        // getCount, getItem and getView all index this derived list, not the BusService list
        // passed in.
        this.list = BusServiceDisplayInfo.generateBusServiceDisplayInfo(list);
        this.onBusServiceSelectListener = onBusServiceSelectListener;
    }

    public int getCount() {

        return list.size();
    }

    public Object getItem(int position) {

        return list.get(position);
    }

    public long getItemId(int position) {

        // The row position serves as the id, so an id only names the same service while the list
        // order stays unchanged.
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {

        final BusServiceDisplayInfo item = list.get(position);
        // A recycled row view is reused as it is and only a null view is inflated, so everything
        // below is rebound on every call.
        if (view == null) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_bus_service, parent, false);
        }
        final BusPlateView dataField = view.findViewById(R.id.service_number);
        dataField.setBusService(item.getBusService(), item.isShowDestination(), item.isShowVisit());
        // A new listener replaces the one set for the row's previous position, so a recycled row
        // reports the service it now shows.
        dataField.setOnClickListener(view2 -> {

            // The listener is optional; when it is null, taps do nothing.
            if (onBusServiceSelectListener != null) {
                onBusServiceSelectListener.onBusServiceSelect(item.getBusService(), false);
            }
        });

        return view;
    }
}
