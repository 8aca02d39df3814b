/*
 * Pairs a BusService with two display flags, one for showing its destination and one for showing
 * its visit, all held in final fields set once by the constructor.
 */
package com.lorvavex.mybuskaki.domain;

public class BusServiceBriefInfo {
	private final BusService busService;
	private final boolean showDestination;
	private final boolean showVisit;
	
	public BusServiceBriefInfo(BusService busService, boolean showDestination, boolean showVisit){
		this.busService = busService;
		this.showDestination = showDestination;
		this.showVisit = showVisit;
	}
	
	public BusService getBusService() {
		return busService;
	}
	public boolean isShowDestination() {
		return showDestination;
	}
	public boolean isShowVisit() {
		return showVisit;
	}
}
