/*
 * Holds one stop of a listed route together with the raw distance text given for it and a running
 * distance total; it only stores what its users set and derives nothing itself.
 */
package com.lorvavex.mybuskaki.domain;

/*
 * Represents one bus stop along a bus service route.
 */
public class BusRoute
{
  private BusStop busStop;
  /**
   * The distance text as stored for the route, in km. "" or "-" when the bus gives no distance
   * at this stop.
   */
  private String distance;
  /**
   * Distance in km from the start of the listed route, carried over stops without a distance.
   */
  private float cumulativeDistance;

  public BusStop getBusStop()
  {
    return busStop;
  }

  public void setBusStop(BusStop busStop)
  {
    this.busStop = busStop;
  }

  public String getDistance()
  {
    return distance;
  }

  public void setDistance(String distance)
  {
    this.distance = distance;
  }

  public float getCumulativeDistance()
  {
    return cumulativeDistance;
  }

  /**
   * The total is not computed from the distance text here and stays 0 until set.
   */
  public void setCumulativeDistance(float cumulativeDistance)
  {
    this.cumulativeDistance = cumulativeDistance;
  }
}
