/*
 * Holds one region group of a route overview: a title, the stop the group starts at and which
 * visit to that stop it is, and the group's road names. Users add names to the shared list, and
 * the list can be rendered as one comma-separated line.
 */
package com.lorvavex.mybuskaki.domain;

import java.util.ArrayList;
import java.util.List;

/*
 * Represents one region group of a bus route overview.
 */
public class BusRouteSummary
{
  private String title;
  private BusStop busStop;
  /**
   * Which occurrence of the first bus stop along the route this group starts at, counted from 1.
   */
  private int visit = 1;
  /**
   * The distinct road names of the group. The list is filled and sorted in place by its users.
   */
  private final List<String> details = new ArrayList<>();

  public String getTitle()
  {
    return title;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  public BusStop getBusStop()
  {
    return busStop;
  }

  public void setBusStop(BusStop busStop)
  {
    this.busStop = busStop;
  }

  public int getVisit()
  {
    return visit;
  }

  public void setVisit(int visit)
  {
    this.visit = visit;
  }

  /**
   * Returns the live list, not a copy, so adding or sorting through it changes this summary.
   */
  public List<String> getDetails()
  {
    return details;
  }

  /**
   * The road names joined in list order, e.g. "Lor 3, Lor 10".
   */
  public String getDetailsAsString()
  {
    StringBuilder buf = new StringBuilder();
    for (String detail : details)
    {
      // A separator is added only before the second and later names, so an empty list yields an
      // empty string.
      if (buf.length() > 0)
        buf.append(", ");
      buf.append(detail);
    }
    return buf.toString();
  }
}
