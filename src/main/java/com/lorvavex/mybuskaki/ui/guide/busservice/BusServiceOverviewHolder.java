/*
 * Caches the child views of one overview list row so the adapter need not look them up on every
 * bind. Which fields are set depends on the constructor: the one-argument form fills only
 * busOperator, and the two-argument form fills either the terminal or the summary fields, plus
 * topPadding; every field not filled stays null.
 */
package com.lorvavex.mybuskaki.ui.guide.busservice;

import android.view.View;
import android.widget.TextView;

import com.lorvavex.mybuskaki.R;

public class BusServiceOverviewHolder {
    // operator row
    public TextView busOperator;

    // terminal bus stop row
    public TextView terminal, schedule, distance;
    public View bottomPadding;

    // routes info row
    public View road;
    public TextView region, subregion;
    public View topPadding; // common to terminal and routes info rows
    public BusServiceOverviewHolder(View base) {
        busOperator = base.findViewById(R.id.bus_operator);
    }

    /**
     * The adapter passes true when the row has no summary; the layout inflated for that row must
     * contain the ids looked up here.
     */
    public BusServiceOverviewHolder(View base, boolean isTerminal) {
        if (isTerminal) {
            this.terminal = base.findViewById(R.id.terminal);
            this.bottomPadding = base.findViewById(R.id.bottom_padding);
            this.schedule = base.findViewById(R.id.schedule);
            this.distance = base.findViewById(R.id.distance);
        } else {
            this.region = base.findViewById(R.id.region);
            this.subregion = base.findViewById(R.id.subregion);
            this.road = base.findViewById(R.id.road);
        }
        topPadding = base.findViewById(R.id.top_padding);
    }
}
