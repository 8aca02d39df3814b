/*
 * Holds the live arrival state of one bus service at a stop: a status string and three
 * BusArrivalInfo slots for the next, subsequent and third bus, plus direction, visit, source and
 * display flags. The constructor creates the three slots once and tags each with its order, and
 * the slots are never replaced, so copyFrom and clear change their contents in place. A sort key
 * is built lazily from the attached BusService's number, so setBusService must be called before
 * getNormalizedServiceNumber. Private helpers turn a Calendar or an HHMM string into an integer
 * time count and test it against an operating period.
 */
package com.lorvavex.mybuskaki.domain;

import java.util.Calendar;

public class BusServiceArrivalInfo {

    /**
     * Values for the source field.
     */
    public static final int SOURCE_DATABASE = 1;
    public static final int SOURCE_ARRIVAL_INFO = 2;
    
    /**
     * Status strings; only STATUS_IN_OPERATION makes copyFrom copy the bus slots and
     * hasArrivalTime return true.
     */
    public static final String STATUS_IN_OPERATION     = "In Operation";
    public static final String STATUS_NOT_IN_OPERATION = "Not In Operation";
    public static final String STATUS_NETWORK_ERROR    = "Network Error";
    public static final String STATUS_SERVER_ERROR     = "Server Error";
    public static final String STATUS_NO_EST           = "No Est";
    public static final String STATUS_LOADING          = "Loading";

    private BusService busService;
    private String status;
    private final BusArrivalInfo nextBus;
    private final BusArrivalInfo subsequentBus;
    private final BusArrivalInfo thirdBus;
    private String direction;                       // direction value (e.g. 1 or 2)
    private boolean stale;
    private int source;                             // SOURCE_DATABASE or SOURCE_ARRIVAL_INFO
    private String originatingBusStopID;
    private String terminatingBusStopID;
    private int visit;
    private boolean stopBy;
    private boolean showDestination;
    private boolean showVisit;
    private boolean isDeparture;

    private String key;
    private String normalizedServiceNumber;
    
    public BusServiceArrivalInfo(){
    	nextBus = new BusArrivalInfo();
    	nextBus.setOrder(BusArrivalInfo.ORDER_NEXT_BUS);
    	
    	subsequentBus = new BusArrivalInfo();
    	subsequentBus.setOrder(BusArrivalInfo.ORDER_SUBSEQUENT_BUS);
    	
    	thirdBus = new BusArrivalInfo();
    	thirdBus.setOrder(BusArrivalInfo.ORDER_THIRD_BUS);
    }
    
    /**
     * Copies only the status and the three bus slots; this object's busService, direction, visit,
     * flags and key stay as they were. When the source is not in operation, including when its
     * status is null, the slots are cleared instead of copied, so no times from an earlier update
     * remain in them.
     */
    public void copyFrom(BusServiceArrivalInfo source){
    	
    	this.setStatus(source.getStatus());
    	
    	if(BusServiceArrivalInfo.STATUS_IN_OPERATION.equals(source.getStatus())){
    		this.getNextBus().copyFrom(source.getNextBus());
    		this.getSubsequentBus().copyFrom(source.getSubsequentBus());
    		this.getThirdBus().copyFrom(source.getThirdBus());
    	}
    	else{
    		this.getNextBus().clear();
    		this.getSubsequentBus().clear();
    		this.getThirdBus().clear();
    	}
    }
    
 	// unlike BusService.getNormalizedServiceNumber(), the letter prefix is kept in front of the zero-padded number
 	public String getNormalizedServiceNumber(){
 		if(normalizedServiceNumber == null)
 			normalizedServiceNumber = convertServiceNumberToComparableString(busService.getServiceNumber());
 		return normalizedServiceNumber;
 	}
 	
 	/**
 	 * Uses the same three-part split as BusService, but emits prefix, padded number, then rest.
 	 * For example "NR7a" gives "nr007a" and "170A" gives "170a". A null busService or number, or a
 	 * missing digit after the prefix, makes this throw.
 	 */
 	private String convertServiceNumberToComparableString(String input)
    {
        int len = input.length();
        int i = 0;
        String alpha = "";


        for (; i < len; i++)
        {
            char c = input.charAt(i);
            if (!Character.isLetter(c))
                break;
            alpha += c;
        }

        String num = "";
        for (; i < len; i++)
        {
            char c = input.charAt(i);
            if (!Character.isDigit(c))
                break;
            num += c;
        }

        String leftover = "";
        for (; i < len; i++)
            leftover += input.charAt(i);

        String result = String.format("%s%03d%s", alpha.toLowerCase(), Integer.valueOf(num), leftover.toLowerCase());

        return result;
    }

    /**
     * Empties the three slots but leaves the status and every other field unchanged.
     */
    public void clear(){
    	nextBus.clear();
    	subsequentBus.clear();
    	thirdBus.clear();
    }

    /**
     * Returns false when either bound is null, empty or "?", or when calendar is null, and returns
     * true when both bounds are "-". Otherwise the current time and both bounds become HHMM
     * counts. When start is below end, the end and the current time are both shifted by 2400
     * before the range test.
     */
    private static boolean isTimeNotWithinPeriod(Calendar calendar, String startPeriod, String endPeriod){
        if (startPeriod != null && endPeriod != null && !startPeriod.isEmpty() && !endPeriod.isEmpty() && !startPeriod.equals("?") && !endPeriod.equals("?")){
            int timeAsCount;
            if (calendar != null) {
                if (startPeriod.equals("-") && endPeriod.equals("-"))
                    return true;

                timeAsCount = getTimeAsCount(calendar);
                int periodStartAsCount = getTimeAsCount(startPeriod);
                int periodEndAsCount = getTimeAsCount(endPeriod);

                if (periodStartAsCount < periodEndAsCount) {
                    periodEndAsCount += 2400;
                    timeAsCount += 2400;
                }

                return (timeAsCount < periodStartAsCount || timeAsCount > periodEndAsCount);
            }
        }

        return false;
    }

    /**
     * Encodes the hour and minute as HHMM, so 14:05 gives 1405.
     */
    private static int getTimeAsCount(Calendar calendar) {
        int timeAsCount = calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);

        if (timeAsCount >= 2400)
            timeAsCount -= 2400;

        return timeAsCount;
    }

    /**
     * Strips leading zeros but keeps at least one character, so "0000" becomes "0" and "0930"
     * becomes "930". Values of 2400 or more wrap back, so "2430" gives 30. Unparsable text or null
     * returns -1.
     */
    private static int getTimeAsCount(String timeAsString) {
        try{
            while(timeAsString.startsWith("0") && timeAsString.length() > 1) {
                timeAsString = timeAsString.substring(1);
            }

            int timeAsInt = Integer.parseInt(timeAsString);

            if(timeAsInt >= 2400)
                timeAsInt -= 2400;

            return timeAsInt;
        }
        catch (Exception ex){
            return -1;
        }
    }
 	
	public BusService getBusService() {
		return busService;
	}
	public void setBusService(BusService busService) {
		this.busService = busService;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public BusArrivalInfo getNextBus() {
		return nextBus;
	}
	public BusArrivalInfo getSubsequentBus() {
		return subsequentBus;
	}
	public BusArrivalInfo getThirdBus() {
		return thirdBus;
	}
	public String getDirection() {
		return direction;
	}
	public void setDirection(String direction) {
		this.direction = direction;
	}
	public boolean isStale() {
		return stale;
	}
	public void setStale(boolean stale) {
		this.stale = stale;
	}
	public int getSource() {
		return source;
	}
	public void setSource(int source) {
		this.source = source;
	}
	public String getOriginatingBusStopID() {
		return originatingBusStopID;
	}
	public void setOriginatingBusStopID(String originatingBusStopID) {
		this.originatingBusStopID = originatingBusStopID;
	}
	public String getTerminatingBusStopID() {
		return terminatingBusStopID;
	}
	public void setTerminatingBusStopID(String terminatingBusStopID) {
		this.terminatingBusStopID = terminatingBusStopID;
	}
	public int getVisit() {
		return visit;
	}
	public void setVisit(int visit) {
		this.visit = visit;
	}
	public boolean isStopBy() {
		return stopBy;
	}
	public void setStopBy(boolean stopBy) {
		this.stopBy = stopBy;
	}
	public boolean isShowDestination() {
		return showDestination;
	}
	public void setShowDestination(boolean showDestination) {
		this.showDestination = showDestination;
	}
	public boolean isShowVisit() {
		return showVisit;
	}
	public void setShowVisit(boolean showVisit) {
		this.showVisit = showVisit;
	}
	public boolean isDeparture() {
		return isDeparture;
	}
	public void setDeparture(boolean isDeparture) {
		this.isDeparture = isDeparture;
	}

	public String getKey() {
		return key;
	}
	
	public void setKey(String key) {
		this.key = key;
	}
	
	/**
	 * True only when the service is in operation and the next bus has an arrival time.
	 */
	public boolean hasArrivalTime(){
		return (BusServiceArrivalInfo.STATUS_IN_OPERATION.equals(status) && nextBus != null && nextBus.getArrivalTime() != null);
	}
}
