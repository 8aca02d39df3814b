/*
 * Holds the child views of one arrival list row, looked up by id once when the row view is
 * created, so later binding does not search the view tree again. The same holder class serves both
 * row layouts. findViewById returns null for an id the inflated layout lacks, so only the fields
 * of the row type whose layout built the holder can be relied on.
 */
package com.lorvavex.mybuskaki.ui.arrival;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.ui.views.BusPlateView;
import com.lorvavex.mybuskaki.ui.views.NonOperatingServicesView;

public class BusArrivalListHolder {

    public final BusPlateView busPlate;
    /**
     * The slots numbered 1 to 3 take the next, subsequent and third bus that
     * BusArrivalListDisplayInfo binds.
     */
    public final TextView timing1;
    public final TextView timing2;
    public final TextView timing3;
    public final ImageView nonWAB1;
    public final ImageView nonWAB2;
    public final ImageView nonWAB3;
    public final ImageView doubleDecked1;
    public final ImageView doubleDecked2;
    public final ImageView doubleDecked3;
    public final View load1;
    public final View load2;
    public final View load3;
    public final NonOperatingServicesView nonOperatingServices;

    public BusArrivalListHolder(View view) {
        busPlate = view.findViewById(R.id.bus_plate);
        timing1 = view.findViewById(R.id.timing1);
        timing2 = view.findViewById(R.id.timing2);
        timing3 = view.findViewById(R.id.timing3);
        nonWAB1 = view.findViewById(R.id.non_wab1);
        nonWAB2 = view.findViewById(R.id.non_wab2);
        nonWAB3 = view.findViewById(R.id.non_wab3);
        doubleDecked1 = view.findViewById(R.id.double_decked1);
        doubleDecked2 = view.findViewById(R.id.double_decked2);
        doubleDecked3 = view.findViewById(R.id.double_decked3);
        load1 = view.findViewById(R.id.load1);
        load2 = view.findViewById(R.id.load2);
        load3 = view.findViewById(R.id.load3);
        nonOperatingServices = view.findViewById(R.id.non_operating_services);
    }
}
