/*
 * Mutable pair of a bus stop id and an int visit value, which AppViewModel.gotoRoute creates and
 * publishes through its routePosition LiveData for route views to observe.
 */
package com.lorvavex.mybuskaki.viewmodel;

public class RoutePosition {

    private String busStopId;
    private int visit;

    public RoutePosition(String busStopId, int visit) {
        this.busStopId = busStopId;
        this.visit = visit;
    }

    public String getBusStopId() {
        return busStopId;
    }

    public void setBusStopId(String busStopId) {
        this.busStopId = busStopId;
    }

    public int getVisit() {
        return visit;
    }

    public void setVisit(int visit) {
        this.visit = visit;
    }
}
