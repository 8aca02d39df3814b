/*
 * Describes one tracked bus journey: a service and direction, the from/to span of the route to
 * follow, and an optional source and destination stop. Each stop has a 1-based visit number that
 * says which occurrence of that stop in the route is meant. fromSourceBusStop works out the span
 * from DataMall service data, while betweenFromAndToBusStops, fromIntent and fromJSON fill the
 * fields exactly as given. setIntent/fromIntent and setJSON/fromJSON use the same ten keys, so an
 * instance can be passed between Android components or stored and rebuilt. JourneyTrackerModel
 * reads these fields to cut the service route down to the stops to track.
 */
package com.lorvavex.mybuskaki.track;

import android.content.Context;
import android.content.Intent;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.BusRoute;
import com.lorvavex.mybuskaki.domain.BusService;
import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.util.JSONHelper;
import com.lorvavex.mybuskaki.util.Logger;

import java.util.List;

import org.json.JSONObject;

public class JourneyTrackerInfo {

    /**
     * A visit number of 1 means the first time the stop appears in the route, 2 the second, and so
     * on, which matters for routes that pass the same stop twice. direction starts as "1", but
     * fromIntent and fromJSON overwrite it with whatever they read.
     */
    private String serviceNumber = null;
    private String direction = "1";
    private String sourceBusStopId = null;
    private String destinationBusStopId = null;
    private int sourceBusStopVisit = 1;
    private int destinationBusStopVisit = 1;

    public String getDestinationBusStopId() {
        return destinationBusStopId;
    }

    public void setDestinationBusStopId(String destinationBusStopId) {
        this.destinationBusStopId = destinationBusStopId;
    }

    /**
     * The span of the route to track. Unlike the fields above these have no initialiser, so the
     * IDs stay null and the visits stay 0 when fromSourceBusStop finds no service.
     */
    private String fromBusStopId;
    private String toBusStopId;

    private int fromBusStopVisit;
    private int toBusStopVisit;
    
    private final String concludedBusStopId = null;
    
    /**
     * Builds an info for a trip starting at a given source stop. The span first covers the whole
     * service from start to end. For a loop service with exactly one loop stop, the span is then
     * cut to either the part before the loop stop or the part after it, depending on where the
     * source stop lies in the route.
     */
    public static JourneyTrackerInfo fromSourceBusStop(Context context,
            String serviceNumber, String direction, String sourceBusStopId,
            int sourceBusStopVisit) {
        
        JourneyTrackerInfo info = new JourneyTrackerInfo();

        info.setServiceNumber(serviceNumber);
        info.setDirection(direction);

        // Null when DataMall has no such service in this direction; then the span is left unset
        // and only service, direction and source are filled.
        BusService service = DataMall.getDirectionalBusService(context, serviceNumber, direction);
        
        if (service != null) {
            info.setFromBusStopId(service.getStartBusStopId());
            info.setFromBusStopVisit(1);
            info.setToBusStopId(service.getEndBusStopId());
            // A route that starts and ends at the same stop passes it twice, so the end is its
            // second visit; for example, start and end both X gives from X visit 1 and to X visit
            // 2.
            info.setToBusStopVisit(service.getStartBusStopId().equals(service.getEndBusStopId()) ? 2 : 1);
        }

        // Stored before the loop below, which counts down the sourceBusStopVisit parameter, so the
        // info keeps the requested visit number and not the decremented copy.
        info.setSourceBusStopId(sourceBusStopId);
        info.setSourceBusStopVisit(sourceBusStopVisit);
        
        if (service != null && service.getDirectionType() == BusService.LOOP) {
            // this means it is loop service
            String[] loopBusStops = service.getLoopBusStopIdsAsArray();
            
            // The route is only split for a single loop stop; with none or several, the
            // whole-service span set above is kept.
            if (loopBusStops.length == 1) {
                List<BusRoute> route = DataMall.getBusRoute(context, serviceNumber, direction);
                String loopBusStop = loopBusStops[0];
                
                int loopPosition = -1;
                int sourcePosition = -1;
                
                // The loop position is overwritten on later matches, so a repeated loop stop ends
                // at a later index. The source position is taken from the requested visit only. For
                // example, a source visit of 2 skips the first match and records the position from
                // the next one.
                for (int i = 0; i < route.size(); i++) {
                    BusRoute stop = route.get(i);
                    
                    if (stop.getBusStop().getBusStopId().equals(loopBusStop)) {
                        loopPosition = i;
                    }
                    
                    if (stop.getBusStop().getBusStopId().equals(sourceBusStopId)) {
                        if (sourceBusStopVisit > 1) {
                            sourceBusStopVisit--;
                        } else if (sourcePosition == -1) {
                            sourcePosition = i;
                        }
                    }
                }
                
                // If either position was found, the source picks a part. For example, loop stop at
                // index 10 and source at 3 gives a span from the service start to the loop stop;
                // source at 14 gives a span from the loop stop to the service end. A source that
                // was not found keeps -1 and so counts as before the loop stop; a missing loop
                // stop with a found source takes the else branch.
                if (loopPosition != -1 || sourcePosition != -1) {
                    if (sourcePosition < loopPosition) {
                        // source is before the loop point, so travel up to it
                        info.setToBusStopId(loopBusStop);
                        info.setToBusStopVisit(1);
                    } else {
                        info.setFromBusStopId(loopBusStop);
                        info.setFromBusStopVisit(1);
                    }
                }
            }
        }

        return info;
    }

    /**
     * Builds an info with an explicit span and no source or destination, with no lookup, so the
     * IDs and visit numbers are kept exactly as passed.
     */
    public static JourneyTrackerInfo betweenFromAndToBusStops(String serviceNumber,
            String direction, String fromBusStopId, int fromBusStopVisit,
            String toBusStopId, int toBusStopVisit) {

        JourneyTrackerInfo info = new JourneyTrackerInfo();

        info.setServiceNumber(serviceNumber);
        info.setDirection(direction);
        info.setFromBusStopId(fromBusStopId);
        info.setFromBusStopVisit(fromBusStopVisit);
        info.setToBusStopId(toBusStopId);
        info.setToBusStopVisit(toBusStopVisit);

        return info;
    }

    public String getServiceNumber() {
        return serviceNumber;
    }

    public void setServiceNumber(String serviceNumber) {
        this.serviceNumber = serviceNumber;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getFromBusStopId() {
        return fromBusStopId;
    }

    public void setFromBusStopId(String startBusStopId) {
        this.fromBusStopId = startBusStopId;
    }

    public String getToBusStopId() {
        return toBusStopId;
    }

    public void setToBusStopId(String endBusStopId) {
        this.toBusStopId = endBusStopId;
    }

    public String getSourceBusStopId() {
        return sourceBusStopId;
    }

    public void setSourceBusStopId(String sourceBusStopId) {
        this.sourceBusStopId = sourceBusStopId;
    }

    public int getFromBusStopVisit() {
        return fromBusStopVisit;
    }

    public void setFromBusStopVisit(int fromBusStopVisit) {
        this.fromBusStopVisit = fromBusStopVisit;
    }
    
    public int getToBusStopVisit() {
        return toBusStopVisit;
    }

    public void setToBusStopVisit(int toBusStopVisit) {
        this.toBusStopVisit = toBusStopVisit;
    }

    public int getSourceBusStopVisit() {
        return sourceBusStopVisit;
    }

    public void setSourceBusStopVisit(int sourceBusStopVisit) {
        this.sourceBusStopVisit = sourceBusStopVisit;
    }

    public int getDestinationBusStopVisit() {
        return destinationBusStopVisit;
    }

    public void setDestinationBusStopVisit(int destinationBusStopVisit) {
        this.destinationBusStopVisit = destinationBusStopVisit;
    }
    
    public String getConcludedBusStopId() {
        return concludedBusStopId;
    }

    /**
     * Null-safe string equality: two nulls match, and a single null never does.
     */
    private boolean isSimilar(String a, String b) {
        if (a == null && b == null) {
            return true;
        } else if (a == null || b == null) {
            return false;
        }
        
        return a.equals(b);
    }

    /**
     * Adds the current properties data to the specified <code>intent</code>.
     * @param intent
     */
    public void setIntent(Intent intent) {
        intent.putExtra("serviceNumber", getServiceNumber());
        intent.putExtra("direction", getDirection());
        intent.putExtra("fromBusStopId", getFromBusStopId());
        intent.putExtra("toBusStopId", getToBusStopId());
        intent.putExtra("sourceBusStopId", getSourceBusStopId());
        intent.putExtra("destinationBusStopId", getDestinationBusStopId());
        intent.putExtra("fromBusStopVisit", getFromBusStopVisit());
        intent.putExtra("toBusStopVisit", getToBusStopVisit());
        intent.putExtra("sourceBusStopVisit", getSourceBusStopVisit());
        intent.putExtra("destinationBusStopVisit", getDestinationBusStopVisit());
    }

    /**
     * Creates an instance of {@link JourneyTrackerInfo} from the <code>intent</code>.
     * @param intent must not be null.
     * @return
     */
    public static JourneyTrackerInfo fromIntent(Intent intent) {
        JourneyTrackerInfo info = new JourneyTrackerInfo();
        
        info.setServiceNumber(intent.getStringExtra("serviceNumber"));
        info.setDirection(intent.getStringExtra("direction"));
        info.setFromBusStopId(intent.getStringExtra("fromBusStopId"));
        info.setToBusStopId(intent.getStringExtra("toBusStopId"));
        info.setSourceBusStopId(intent.getStringExtra("sourceBusStopId"));
        info.setDestinationBusStopId(intent.getStringExtra("destinationBusStopId"));
        info.setFromBusStopVisit(intent.getIntExtra("fromBusStopVisit", 1));
        info.setToBusStopVisit(intent.getIntExtra("toBusStopVisit", 1));
        info.setSourceBusStopVisit(intent.getIntExtra("sourceBusStopVisit", 1));
        info.setDestinationBusStopVisit(intent.getIntExtra("destinationBusStopVisit", 1));
        
        return info;
    }

    public JSONObject getJSON() {
        JSONObject json = new JSONObject();
        setJSON(json);
        return json;
    }

    /**
     * Writes the same keys as setIntent into an existing object. With org.json, putting a null
     * value removes the key, so null IDs leave no entry. Any exception is logged and the keys
     * after it are skipped, leaving the object partly filled.
     */
    public void setJSON(JSONObject json) {
        try {
            json.put("serviceNumber", getServiceNumber());
            json.put("direction", getDirection());
            json.put("fromBusStopId", getFromBusStopId());
            json.put("toBusStopId", getToBusStopId());
            json.put("sourceBusStopId", getSourceBusStopId());
            json.put("destinationBusStopId", getDestinationBusStopId());
            json.put("fromBusStopVisit", getFromBusStopVisit());
            json.put("toBusStopVisit", getToBusStopVisit());
            json.put("sourceBusStopVisit", getSourceBusStopVisit());
            json.put("destinationBusStopVisit", getDestinationBusStopVisit());
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Creates an instance of {@link JourneyTrackerInfo} from the <code>json</code>.
     * @param json must not be null.
     * @return
     */
    public static JourneyTrackerInfo fromJSON(JSONObject json) {
        JourneyTrackerInfo info = new JourneyTrackerInfo();

        info.setServiceNumber(JSONHelper.getString(json, "serviceNumber"));
        info.setDirection(JSONHelper.getString(json, "direction"));
        info.setFromBusStopId(JSONHelper.getString(json, "fromBusStopId"));
        info.setToBusStopId(JSONHelper.getString(json, "toBusStopId"));
        info.setSourceBusStopId(JSONHelper.getString(json, "sourceBusStopId"));
        info.setDestinationBusStopId(JSONHelper.getString(json, "destinationBusStopId"));
        info.setFromBusStopVisit(JSONHelper.getInt(json, "fromBusStopVisit", 1));
        info.setToBusStopVisit(JSONHelper.getInt(json, "toBusStopVisit", 1));
        info.setSourceBusStopVisit(JSONHelper.getInt(json, "sourceBusStopVisit", 1));
        info.setDestinationBusStopVisit(JSONHelper.getInt(json, "destinationBusStopVisit", 1));

        return info;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof JourneyTrackerInfo) {
            JourneyTrackerInfo other = (JourneyTrackerInfo) o;
            
            return this.isSimilar(serviceNumber, other.serviceNumber) 
                    && this.isSimilar(fromBusStopId, other.fromBusStopId) 
                    && this.isSimilar(toBusStopId, other.toBusStopId) 
                    && this.isSimilar(sourceBusStopId, other.sourceBusStopId) 
                    && this.isSimilar(destinationBusStopId, other.destinationBusStopId) 
                    && this.fromBusStopVisit == other.fromBusStopVisit
                    && this.toBusStopVisit == other.toBusStopVisit
                    && this.sourceBusStopVisit == other.sourceBusStopVisit
                    && this.destinationBusStopVisit == other.destinationBusStopVisit;
        }

        return super.equals(o);
    }

    @Override
    public String toString() {
        String pattern = "JourneyTrackerInfo[serviceNumber: %s, direction: %s, sourceBusStopId: %s, destinationBusStopId: %s]";

        return String.format(pattern, serviceNumber, direction,
            sourceBusStopId, destinationBusStopId);
    }

    /**
     * Picks a label by priority: the destination stop if set, otherwise the to stop. The stop
     * title is used when DataMall knows the stop, otherwise the raw ID fills the label, and with
     * both IDs null the result is an empty string. The destination uses the "to" label resource
     * and the to stop uses the "towards" one.
     */
    public String getShortDescription(Context context) {
        if (destinationBusStopId != null) {
            BusStop destinationBusStop = DataMall.getBusStopOrNull(context,
                destinationBusStopId);

            if (destinationBusStop != null) {
                return String.format(context.getString(R.string.label_service_n_to_d),
                    serviceNumber, destinationBusStop.getTitle());
            }

            return String.format(context.getString(R.string.label_service_n_to_d),
                serviceNumber, destinationBusStopId);
        } else if (toBusStopId != null) {
            BusStop toBusStop = DataMall.getBusStopOrNull(context, toBusStopId);

            if (toBusStop != null) {
                return String.format(context.getString(R.string.label_service_n_towards_d),
                    serviceNumber, toBusStop.getTitle());
            }

            return String.format(context.getString(R.string.label_service_n_towards_d),
                serviceNumber, toBusStopId);
        }
        
        return "";
    }

}
