/*
 * Holds a route's list of BusRouteSummary entries and its total distance, with plain getters and
 * setters and no validation.
 */
package com.lorvavex.mybuskaki.domain;

import java.util.List;

/*
 * Represents the bus route.
 */
public class BusRouteSummaryInfo
{
  private List<BusRouteSummary> routeSummary;
  /**
   * Stored as text, so its units and formatting are whatever the setter supplies.
   */
  private String totalDistance;

  public List<BusRouteSummary> getRouteSummary()
  {
    return routeSummary;
  }

  public void setRouteSummary(List<BusRouteSummary> routeSummary)
  {
    this.routeSummary = routeSummary;
  }

  public String getTotalDistance()
  {
    return totalDistance;
  }

  public void setTotalDistance(String totalDistance)
  {
    this.totalDistance = totalDistance;
  }
}
