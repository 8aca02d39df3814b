/*
 * Looks up every view a road index row might need once, from the inflated row, so
 * RoadIndexDisplayInfo.setView can bind without searching again.
 */
package com.lorvavex.mybuskaki.ui.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.ui.views.GridView;

public class RoadIndexHolder {
    public final Context context;
    public final View row;
    public final TextView title;
    public final ImageView arrow;
    public final GridView services;
    public final GridView otherServices;
    public final TextView servicesMessage;
    public final TextView otherServicesMessage;
    public final Button viewArrivalLink;

    /**
     * One holder class serves all four row layouts; findViewById yields null for any id a layout
     * lacks, and setView reads only the fields its row kind uses, e.g. region rows touch only row,
     * title, arrow and context.
     */
    public RoadIndexHolder(View rootView) {
        context = rootView.getContext();
        row = rootView.findViewById(R.id.row);
        title = rootView.findViewById(R.id.title);
        arrow = rootView.findViewById(R.id.arrow);
        services = rootView.findViewById(R.id.services);
        otherServices = rootView.findViewById(R.id.other_services);
        servicesMessage = rootView.findViewById(R.id.services_message);
        otherServicesMessage = rootView.findViewById(R.id.other_services_message);
        viewArrivalLink = rootView.findViewById(R.id.view_arrival_link);
    }
}
