/*
 * Holds per-row display state for one stop in the tracked route list. Each row keeps the stop, its
 * cumulative distance along the route, a signed distance relative to the current position, and a
 * bit set of flags such as current, destination and selectable. Flags are only added with OR, and
 * clearState is the one way to drop them.
 */
package com.lorvavex.mybuskaki.ui.track.trackdetails;

import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.track.JourneyTrackerModel;

public class TrackRouteDisplayInfo {
    // Possible states
    private final static int CURRENT_BUS_STOP = 0x0001;
    /**
     * Each flag is a separate bit so several can hold at once; state 0x0003 means both current and
     * destination.
     */
    private final static int DESTINATION_BUS_STOP = 0x0002;
    private final static int WAS_CURRENT_BUS_STOP = 0x0004;
    private final static int SELECTABLE = 0x0008;
    private final static int STICKY = 0x0010;

    /**
     * Distances are ints with no unit stated here.
     */
    private final BusStop busStop;              // Immutable
    private final int cumulativeDistance;       // Cumulative distance to this stop
    private int relativeDistance;               // Relative distance to current bus stop
    private int state;                          // Status of route stop
    private boolean expanded;                   // Is bus stop expanded

    public TrackRouteDisplayInfo(BusStop busStop, int cumulativeDistance) {
        this.busStop = busStop;
        this.cumulativeDistance = cumulativeDistance;
        this.relativeDistance = 0;
        this.state = 0;
        this.expanded = false;
    }

    /**
     * Keeps expanded and cumulativeDistance, so an open row stays open when flags are recomputed.
     */
    public void clearState() {
        this.relativeDistance = 0;
        this.state = 0;
    }

    /**
     * Sign shows the side: the previous-stop relativity with 120 gives -120, and the next-stop
     * relativity gives +120. Being at the stop sets 0 and marks the row current. Any other
     * relativity gives 0.
     */
    public void setRelativity(int relativity, int relativeDistance) {
        if (relativity == JourneyTrackerModel.RELATIVITY_AT_BUS_STOP) {
            this.relativeDistance = 0;
            this.setAsCurrent();
        } else if (relativity == JourneyTrackerModel.RELATIVITY_FROM_PREVIOUS_BUS_STOP) {
            this.relativeDistance = -relativeDistance;
        } else if (relativity == JourneyTrackerModel.RELATIVITY_TO_NEXT_BUS_STOP) {
            this.relativeDistance = relativeDistance;
        } else {
            this.relativeDistance = 0;
        }
    }

    public BusStop getBusStop() {
        return this.busStop;
    }

    public int getCumulativeDistance() {
        return this.cumulativeDistance;
    }

    public int getRelativeDistance() {
        return this.relativeDistance;
    }

    public void setAsSelectable() {
        this.state |= SELECTABLE;
    }

    public void setAsCurrent() {
        this.state |= CURRENT_BUS_STOP;
    }

    public void setAsDestination() {
        this.state |= DESTINATION_BUS_STOP;
    }

    public void setAsWasCurrent() {
        this.state |= WAS_CURRENT_BUS_STOP;
    }

    public boolean wasCurrent() {
        return (this.state & WAS_CURRENT_BUS_STOP) != 0;
    }

    public boolean isCurrent() {
        return (this.state & CURRENT_BUS_STOP) != 0;
    }

    public boolean isDestination() {
        return (this.state & DESTINATION_BUS_STOP) != 0;
    }

    /**
     * A destination counts as arrived once it is or has been current; state 0x0006 (destination,
     * was current) is arrived, while 0x0002 alone is not.
     */
    public boolean isArrived() {
        return (this.isCurrent() || this.wasCurrent()) && this.isDestination();
    }

    public boolean isSelectable() {
        return (this.state & SELECTABLE) != 0;
    }

    public void setAsSticky() {
        this.state |= STICKY;
    }

    public boolean isSticky() {
        return (this.state & STICKY) != 0;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
