/*
 * Caches the child views of one route row so getView can rebind a recycled row without searching
 * the layout again. It covers the views of all three row layouts. findViewById returns null for
 * any id the inflated layout lacks, and setView reads only the views the row's kind uses.
 */
package com.lorvavex.mybuskaki.ui.guide.busservice;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.ui.views.GridView;

public class BusServiceRouteHolder {

    /**
     * Context of the row view, used to resolve themed icons and to build the services grid
     * adapter.
     */
    public final Context context;
    public final View panel;
    public final TextView title;
    public final TextView busStopId;
    public final TextView distance;
    public final View topTrunk;
    public final View bottomTrunk;
    public final ImageView arrow;
    public final GridView otherServices;
    public final TextView otherServicesMessage;
    public final Button viewScheduleLink;
    public final Button viewArrivalLink;

    public BusServiceRouteHolder(View view) {
        context = view.getContext();
        panel = view.findViewById(R.id.row);
        title = view.findViewById(R.id.title);
        busStopId = view.findViewById(R.id.bus_stop_id);
        distance = view.findViewById(R.id.distance);
        topTrunk = view.findViewById(R.id.top_trunk);
        bottomTrunk = view.findViewById(R.id.bottom_trunk);
        arrow = view.findViewById(R.id.arrow);
        otherServices = view.findViewById(R.id.other_services);
        otherServicesMessage = view.findViewById(R.id.other_services_message);
        viewScheduleLink = view.findViewById(R.id.view_schedule_link);
        viewArrivalLink = view.findViewById(R.id.view_arrival_link);
    }
}
