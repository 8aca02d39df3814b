/*
 * Caches a row's child views once, when the row is inflated, so getView does not search the view
 * tree on every bind. One holder class serves every row layout, so findViewById leaves fields null
 * when their id is absent from the inflated layout. setView touches only the fields that belong to
 * the current row type.
 */
package com.lorvavex.mybuskaki.ui.arrival;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.ui.views.BusPlateView;
import com.lorvavex.mybuskaki.ui.views.NonOperatingServicesView;

public class BusArrivalQueueHolder {

    /**
     * Present only in queue rows, and bound with the service and its click handlers.
     */
    public final BusPlateView servicePlate;
    public final TextView nextBusArrivalPanel;
    public final View loadImage;
    public final ImageView nextBusVehicleTypeImage;
    public final ImageView nextBusFeaturePanel;
    public final ImageView busIcon;
    public final ImageView arrow;
    /**
     * Used by between-rows, where it holds the service count.
     */
    public final TextView text;
    public final View panel;
    /**
     * Present only in the non-operating layout.
     */
    public final NonOperatingServicesView nonOperatingServices;
    public View bar;
    public View node;

    public BusArrivalQueueHolder(View rowView) {

        servicePlate = rowView.findViewById(R.id.service_number);
        nextBusArrivalPanel = rowView.findViewById(R.id.next_bus_arrival);
        loadImage = rowView.findViewById(R.id.load);
        nextBusVehicleTypeImage = rowView.findViewById(R.id.next_bus_vehicle_type);
        nextBusFeaturePanel = rowView.findViewById(R.id.next_bus_feature);

        bar = rowView.findViewById(R.id.bar);
        node = rowView.findViewById(R.id.node);

        nonOperatingServices = rowView.findViewById(R.id.non_operating_services);

        bar = rowView.findViewById(R.id.bar);
        node = rowView.findViewById(R.id.node);
        text = rowView.findViewById(R.id.text);
        arrow = rowView.findViewById(R.id.arrow);
        busIcon = rowView.findViewById(R.id.bus);
        panel = rowView.findViewById(R.id.row);
    }
}
