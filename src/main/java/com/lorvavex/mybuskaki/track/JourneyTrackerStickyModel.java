package com.lorvavex.mybuskaki.track;

import android.content.Context;
import android.location.Location;

import com.lorvavex.mybuskaki.domain.BusService;
import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.domain.Configurations;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.util.LocationHelper;
import com.lorvavex.mybuskaki.util.Logger;

// model with “sticking” behaviour: once a bus stop on the route is concluded, updates follow the route
// updates “alert” when the bus stop is concluded-on-route & when the user is approaching his/her destination

public class JourneyTrackerStickyModel extends JourneyTrackerModel
{
	/**
	 * Ring buffer of the last stops reached. windowHead is the oldest entry, windowTail is the
	 * next slot to write, and windowLength is the count, at most 5.
	 */
	private static final int WINDOW_SIZE = 5;

	/**
	 * -1 means no route position has been concluded yet; any other value is an index into route.
	 */
	private int concludedBusStopPosition = -1;
	private int numberOfMatchedBusStops;

	private BusStop previousAtBusStop = null;
	private final BusStop[] window = new BusStop[WINDOW_SIZE];
	private int windowHead = 0, windowTail = 0, windowLength = 0;

	private BusService busService = null;

	public JourneyTrackerStickyModel(OnUpdateRouteListener onUpdateRouteListener, OnArrivingDestinationListener onArrivingDestinationListener)
	{
		super(onUpdateRouteListener, onArrivingDestinationListener);
	}

	@Override
	public void setJourneyTrackerInfo(Context context, JourneyTrackerInfo info)
	{
		try
		{
			if(info != null)
				Logger.debug("#: tracker info: %s", info);

			super.setJourneyTrackerInfo(context, info);

			windowHead = 0;
			windowTail = 0;
			windowLength = 0;

			concludedBusStopPosition = -1;
			busService = null;

			if(info != null)
			{
				if(info.getServiceNumber() != null && !info.getServiceNumber().isEmpty())
					busService = DataMall.getBusService(context, info.getServiceNumber());

				Logger.debug("#: bus service: %s",
						busService != null ? busService.getServiceNumber() : "(null)");

				if(info.getConcludedBusStopId() != null && !info.getConcludedBusStopId().isEmpty())
				{
					Logger.debug("#: concluded bus stop: %s", info.getSourceBusStopId());

					for(int i = 0; i < route.size(); i++)
					{
						BusStop busStop = route.get(i).getBusStop();

						if(busStop.getBusStopId().equals(info.getConcludedBusStopId()))
						{
							Logger.debug("#: concluded bus stop position: %d", i);

							concludedBusStopPosition = i;
							// Later matching starts from this position, so it only moves forward
							// along the route.
							lastKnownPosition = i;  // forward matching via registerAtBusStop only

							windowHead = 0;
							windowTail = 0;
							windowLength = 0;

							break;  // found and done
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			Logger.error(ex);
		}
	}

	@Override
	public void update(Location location)
	{
		super.update(location);

		if(route != null)
		{
			if(concludedBusStopPosition == -1)
			{
				// Route matching is tried only when a new stop has just entered the window.
				if(registerAtBusStop(location))
				{
					// function returns true if append to window
					concludedBusStopPosition = matchRouteAndGetConcludedBusStopPosition();  // full route match

					if(concludedBusStopPosition == -1)
						concludedBusStopPosition = matchOneStopStick(location);  // try single stop match (if possible)

					if(concludedBusStopPosition != -1)
					{
						lastKnownPosition = concludedBusStopPosition;  // forward matching via registerAtBusStop only
						windowHead = 0;
						windowTail = 0;
						windowLength = 0;
					}
				}
			}

			if(concludedBusStopPosition != -1 && concludedBusStopPosition < route.size())
			{
				// set the stops and distances status accordingly (i.e. stick to the route)
				BusStop concludedBusStop = route.get(concludedBusStopPosition).getBusStop();
				int dist = LocationHelper.computeDistance(location, concludedBusStop.getLocation());

				// Inside the at-stop range of the concluded stop, status 1 is reported.
				if(dist <= Configurations.getJourneyTrackerAtBusStopRange())
				{
					onUpdateRoute(concludedBusStop, RELATIVITY_AT_BUS_STOP, dist);

					if(destinationBusStop != null && concludedBusStop.getBusStopId().equals(destinationBusStop.getBusStopId()))
					{
						if(onArrivingDestinationListener != null)
							onArrivingDestinationListener.onArrivingDestination();
					}
				}
				else
				{
					BusStop nextStop = null;
					int segmentDistance = -1;

					if(concludedBusStopPosition + 1 < route.size())
					{
						nextStop = route.get(concludedBusStopPosition + 1).getBusStop();

						int parsedDistance1 = LocationHelper.parseDistance(route.get(concludedBusStopPosition).getDistance());
						int parsedDistance2 = LocationHelper.parseDistance(route.get(concludedBusStopPosition + 1).getDistance());

						// Route distances are taken as cumulative, so their difference is the
						// segment length. For example, 2300 and 3100 give 800.
						segmentDistance = parsedDistance2 - parsedDistance1;
					}

					if(nextStop != null)
					{
						dist = LocationHelper.computeDistance(location, nextStop.getLocation());

						// The alert fires within the alert range of the next stop, and it can fire
						// before that stop becomes the concluded one.
						if(destinationBusStop != null && nextStop.getBusStopId().equals(destinationBusStop.getBusStopId()) && dist <= Configurations.getJourneyTrackerAlertRange())
						{
							if(onArrivingDestinationListener != null)
								onArrivingDestinationListener.onArrivingDestination();
						}

						if(dist <= Configurations.getJourneyTrackerAtBusStopRange())
						{
							// Reaching the next stop moves the concluded position forward by one
							// stop.
							lastKnownPosition = ++concludedBusStopPosition;

							onUpdateRoute(nextStop, RELATIVITY_AT_BUS_STOP, dist);
						}
						else if(dist > (segmentDistance < 1000 ? segmentDistance * 2 : (int)(segmentDistance * 1.5)))
						{
							onUpdateRoute(null, RELATIVITY_NOT_IN_ROUTE, -1);
						}
						else
						{
							// Between the concluded stop and the next one, status 2 is reported
							// with the distance to the next stop.
							onUpdateRoute(concludedBusStop, RELATIVITY_TO_NEXT_BUS_STOP, LocationHelper.computeDistance(location, nextStop.getLocation()));
						}
					}
					else
					{
						onUpdateRoute(null, RELATIVITY_NOT_IN_ROUTE, -1);
					}
				}
			}
			else
			{
				onUpdateRoute(null, RELATIVITY_NOT_IN_ROUTE, -1);
			}
		}
	}

	@Override
	public void reset()
	{
		concludedBusStopPosition = -1;
		previousAtBusStop = null;
		windowHead = 0;
		windowTail = 0;
		windowLength = 0;
	}

	// the algorithm to match/stick buses to bus route mainly based on bus stop position,
	// it looks for best match by going down the app bus route and matching it based on bus-stops
	private int matchRouteAndGetConcludedBusStopPosition()
	{
		// Returns the route position of the last matched stop, or -1. A candidate needs at least 2
		// window stops matching consecutive route stops, and more matches than matches on stops
		// visited more than once.
		int bestPos = -1, bestMatches = -1;
		int[] busStopVisits = computeRouteVisits();

		// for each stop in window, update best match
		for(int i = 0; i < windowLength; i++)
		{
			BusStop stop = window[(windowHead + i) % WINDOW_SIZE];

			// find the start of an approx matching location
			for(int j = lastKnownPosition; j < route.size(); j++)
			{
				BusStop busStop = route.get(j).getBusStop();

				if(stop.getBusStopId().equals(busStop.getBusStopId()))
				{
					int matches = 1;
					int skipped = (busStopVisits[j] > 1) ? 1 : 0;
					int posLast = j;
					int posNext = j + 1;

					// found a stop that can be matched for the route
					BusStop nextBusStop = posNext < route.size() ? route.get(posNext).getBusStop() : null;

					// the remaining window stops are consumed by this match
					for(i++; i < windowLength; i++)
					{
						BusStop nextWindowStop = window[(windowHead + i) % WINDOW_SIZE];

						if(nextBusStop != null && nextWindowStop.getBusStopId().equals(nextBusStop.getBusStopId()))
						{
							if(busStopVisits[posNext] > 1) skipped++;

							posLast = posNext;
							posNext++;
							nextBusStop = posNext < route.size() ? route.get(posNext).getBusStop() : null;

							matches++;
						}
					}

					// continue searching the route after the matched stops
					j = posNext;

					if(matches > skipped && matches > 1)
					{
						if(matches > bestMatches)
						{
							bestMatches = matches;
							bestPos = posLast;  // set best stop pos (last matched stop)
						}
					}
				}
			}
		}

		// Left at -1 when no candidate qualified.
		numberOfMatchedBusStops = bestMatches;

		Logger.debug("#: match: %d at: %d", bestMatches, bestPos);

		return bestPos;
	}

	// matches the last registered stop alone, only for routes without multiple visits
	// and only when the current location is away from the neighbouring stops
	private int matchOneStopStick(Location currentLocation)
	{
		int pos = -1;

		try
		{
			// Slot 4 is the last slot (WINDOW_SIZE - 1), which holds the newest entry when the
			// tail has wrapped to 0.
			final BusStop stop = window[(windowTail == 0) ? 4 : windowTail - 1];  // get last appended from window tail

			if(busService != null && busService.getDirectionType() != BusService.LOOP)
			{
				int[] visits = computeRouteVisits();

				// A single repeated stop from lastKnownPosition onward disables the single-stop
				// match.
				for(int i = lastKnownPosition; i < route.size(); i++)
				{
					if(visits[i] > 1)
					{
						Logger.debug("#: multiple visit route, skipped");
						return -1;
					}
				}

				for(int i = lastKnownPosition; i < route.size(); i++)
				{
					BusStop busStop = route.get(i).getBusStop();

					if(busStop.getBusStopId().equals(stop.getBusStopId()))
					{
						pos = i;
						break;
					}
				}

				if(pos != -1)
				{
					int count = 0;

					// Checks up to 3 positions on either side, never before lastKnownPosition.
					// "Near" means within 1.5 times the at-stop range, so a range of 50 gives 75.
					for(int i = Math.max(pos - 3, lastKnownPosition); i <= pos + 3 && i < route.size(); i++)
					{
						if(i != pos)
						{
							BusStop busStop = route.get(i).getBusStop();
							int distance = LocationHelper.computeDistance(currentLocation, busStop.getLocation());

							if(distance <= Configurations.getJourneyTrackerAtBusStopRange() * 1.5)
							{
								Logger.debug("#: current location too near to neighbouring stop: %s", busStop.getTitle());
								count++;
								break;
							}
						}
					}

					if(count == 0)
					{
						// if count == 0, this makes sure current location of bus movement is definitely away from neighbouring stops
						Logger.debug("#: not near to neighbouring stops, returning concluded bus stop: %s: %d", stop.getTitle(), pos);
					}
					else
					{
						pos = -1;
					}
				}
				else
				{
					Logger.error("#: cannot resolve bus stop position for: %s", stop.getTitle());
				}
			}
			else
			{
				Logger.debug("#: empty/non-single direction route, skipped");
			}
		}
		catch (Exception ex)
		{
			Logger.error(ex);
			pos = -1;
		}

		return pos;
	}

	private void onUpdateRoute(BusStop stop, int status, int distanceFromStop)
	{
		if(onUpdateRouteListener != null)
		{
			Logger.debug("#: sending: %s, %d, %d", stop != null ? stop.getTitle() : "(null)", status, distanceFromStop);
			onUpdateRouteListener.onUpdateRoute(stop, status, distanceFromStop);
		}
	}

	private boolean registerAtBusStop(Location currentLocation)
	{
		boolean appended = false;

		int possiblePos = getNearestBusStopPositionInRoute(currentLocation);

		if(possiblePos == -1)
			return false;

		BusStop busStop = route.get(possiblePos).getBusStop();
		int distance = LocationHelper.computeDistance(currentLocation, busStop.getLocation());

		if(distance <= Configurations.getJourneyTrackerAtBusStopRange())
		{
			// This is a reference comparison. Staying near the same stop appends only once, but a
			// stop may enter the window again after another stop.
			if(busStop != previousAtBusStop)  // changed
			{
				previousAtBusStop = busStop;  // update

				window[windowTail] = busStop;  // if equals previously in window, still allow to append
				windowTail = (windowTail + 1) % WINDOW_SIZE;

				if(windowLength < WINDOW_SIZE)
				{
					windowLength++;
				}
				else
				{
					// When the window is full, the oldest entry is overwritten.
					windowHead = (windowHead + 1) % WINDOW_SIZE;
				}

				appended = true;

				StringBuilder sb = new StringBuilder();

				for(int i = 0; i < windowLength; i++)
				{
					sb.append("[" + window[(windowHead + i) % WINDOW_SIZE].getTitle() + "]");
				}

				Logger.debug("#: register bus stop: %s", sb.toString());
			}
		}

		return appended;
	}

	public BusStop getConcludedBusStop()
	{
		Logger.debug("#: concludedBusStopPosition: %d", concludedBusStopPosition);

		return concludedBusStopPosition != -1 ? route.get(concludedBusStopPosition).getBusStop() : null;
	}

	public int getNumberOfMatchedBusStops()
	{
		return numberOfMatchedBusStops;
	}

	public int getWindowSize()
	{
		return windowLength;
	}
}
