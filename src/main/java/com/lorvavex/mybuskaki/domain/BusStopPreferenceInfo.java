/*
 * Plain holder for a stop ID, its last-visit time and a filter list of strings.
 */
package com.lorvavex.mybuskaki.domain;

import java.util.List;

public class BusStopPreferenceInfo {
    public String busStopId;
    public long lastVisited;
    public List<String> filter;
}
