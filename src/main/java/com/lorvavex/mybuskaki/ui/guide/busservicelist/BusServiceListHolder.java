/*
 * Holds the child views of one bus service list row, each looked up by id once in the constructor
 * so later binds can use the fields instead of searching the row again. Every field is final and
 * assigned only here. An id that is missing from the inflated layout leaves its field null.
 */
package com.lorvavex.mybuskaki.ui.guide.busservicelist;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.ui.views.BusPlateView;

public class BusServiceListHolder {

    public final View row;

    public final BusPlateView busPlate;

    public final TextView title;

    public final TextView busStopId;

    public final TextView source;

    public final TextView destination;

    public final ImageView leftDirection;

    public final ImageView rightDirection;

    public final ImageView arrow;

    public BusServiceListHolder(final View view) {
        this.row = view.findViewById(R.id.row);
        this.busPlate = view.findViewById(R.id.bus_plate);
        this.title = view.findViewById(R.id.title);
        this.busStopId = view.findViewById(R.id.bus_stop_id);
        this.source = view.findViewById(R.id.source);
        this.destination = view.findViewById(R.id.destination);
        this.leftDirection = view.findViewById(R.id.left_direction);
        this.rightDirection = view.findViewById(R.id.right_direction);
        this.arrow = view.findViewById(R.id.arrow);
    }
}
