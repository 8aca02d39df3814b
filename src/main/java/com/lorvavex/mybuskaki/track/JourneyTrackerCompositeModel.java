/*
 * Runs a sticky model and an adhoc model side by side and chooses which one drives route reports.
 * Each fix goes to the sticky model first; its callback switches to sticky mode and forwards the
 * report when it names a stop, or falls back to adhoc when it names none. Only in adhoc mode does
 * the adhoc model also see the fix. Configuration calls reach both models, and new journey info
 * returns the mode to adhoc.
 */
package com.lorvavex.mybuskaki.track;

import android.content.Context;
import android.location.Location;

import com.lorvavex.mybuskaki.domain.BusStop;

public class JourneyTrackerCompositeModel extends JourneyTrackerModel {

    public static final int MODE_ADHOC = 1;
    public static final int MODE_STICKY = 2;

    private final JourneyTrackerAdhocModel adhocModel;
    private final JourneyTrackerStickyModel stickyModel;

    private int mode;

    public JourneyTrackerCompositeModel(OnUpdateRouteListener onUpdateRouteListener, final OnArrivingDestinationListener onArrivingDestinationListener) {
        // The base gets null listeners; all reporting happens through the two inner models.
        super(null, null);

        this.adhocModel = new JourneyTrackerAdhocModel(onUpdateRouteListener, onArrivingDestinationListener);
        this.stickyModel = new JourneyTrackerStickyModel((busStop, matchLevel, distance) -> {
            if (busStop != null) {
                this.mode = MODE_STICKY;

                if (onUpdateRouteListener != null) {
                    onUpdateRouteListener.onUpdateRoute(busStop, matchLevel, distance);
                }
            } else {
                this.mode = MODE_ADHOC;
            }

        }, onArrivingDestinationListener);
        this.mode = MODE_ADHOC;
    }

    @Override
    public void setDestinationBusStop(BusStop busStop) {
        this.adhocModel.setDestinationBusStop(busStop);
        this.stickyModel.setDestinationBusStop(busStop);
    }

    @Override
    public void setJourneyTrackerInfo(Context context, JourneyTrackerInfo journeyTrackerInfo) {
        this.adhocModel.setJourneyTrackerInfo(context, journeyTrackerInfo);
        this.stickyModel.setJourneyTrackerInfo(context, journeyTrackerInfo);

        this.mode = MODE_ADHOC;
    }

    @Override
    public void update(Location location) {
        // Sticky runs first so its callback sets the mode that decides whether adhoc handles this
        // same fix.
        this.stickyModel.update(location);

        if (this.mode == MODE_ADHOC) {
            this.adhocModel.update(location);
        }
    }

    @Override
    public void reset() {
        this.adhocModel.reset();
        this.stickyModel.reset();
    }

    public BusStop getConcludedBusStop() {
        // Null in adhoc mode, even if the sticky model holds a stop.
        return this.mode == MODE_STICKY ? this.stickyModel.getConcludedBusStop() : null;
    }

    public int getMode() {
        return this.mode;
    }

    public String getStatus() {
        // Produces text such as "A a:3, s:5": current mode letter, then each model's last known
        // position.
        return String.format("%s a:%d, s:%d", (this.mode == MODE_ADHOC ? "A" : "S"), this.adhocModel.getLastKnownPosition(), this.stickyModel.getLastKnownPosition());
    }

}
