/*
 * Holds the settings of one bus alert: stop, service, direction, visit, alert minutes and a
 * display message. It copies them to and from an Android Intent and a JSON object under the same
 * six keys. BusArrivalMonitor reads these fields and overwrites minutes with -1 and message with a
 * reason when monitoring cannot start.
 */
package com.lorvavex.mybuskaki.alert;

import android.content.Intent;

import com.lorvavex.mybuskaki.util.JSONHelper;
import com.lorvavex.mybuskaki.util.Logger;

import org.json.JSONObject;

public class Schedule {
    private String busStopId, serviceNumber, direction;

    /**
     * visit picks which of a service's entries to match at the stop; minutes is how many minutes
     * before arrival the alert fires, or -1 after a failed check.
     */
    private int visit, minutes;

    private String message;

    public String getBusStopId() {
        return busStopId;
    }

    public void setBusStopId(String busStopId) {
        this.busStopId = busStopId;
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

    public int getVisit() {
        return visit;
    }

    public void setVisit(int visit) {
        this.visit = visit;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Writes into the given intent rather than creating one; fromIntent reads the same keys back.
     */
    public void setIntent(Intent intent) {
        intent.putExtra("busStopId", busStopId);
        intent.putExtra("serviceNumber", serviceNumber);
        intent.putExtra("direction", direction);
        intent.putExtra("visit", visit);
        intent.putExtra("minutes", minutes);
        intent.putExtra("message", message);
    }

    public static Schedule fromIntent(Intent intent) {
        Schedule schedule = new Schedule();
        schedule.setBusStopId(intent.getStringExtra("busStopId"));
        schedule.setServiceNumber(intent.getStringExtra("serviceNumber"));
        schedule.setDirection(intent.getStringExtra("direction"));
        // Missing visit and minutes default to 1, and missing strings come back null.
        schedule.setVisit(intent.getIntExtra("visit", 1));
        schedule.setMinutes(intent.getIntExtra("minutes", 1));
        schedule.setMessage(intent.getStringExtra("message"));
        return schedule;
    }

    /**
     * A failed put is only logged, and the JSON is returned with whatever keys were added before
     * it.
     */
    public JSONObject getJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("busStopId", busStopId);
            json.put("serviceNumber", serviceNumber);
            json.put("direction", direction);
            json.put("visit", visit);
            json.put("minutes", minutes);
            json.put("message", message);
        } catch (Exception ex) {
            Logger.error(ex);
        }
        return json;
    }

    /**
     * Uses the same defaults of 1 for visit and minutes as fromIntent, and sets the fields
     * directly without the setters.
     */
    public static Schedule fromJSON(JSONObject json) {
        Schedule schedule = new Schedule();
        schedule.busStopId = JSONHelper.getString(json, "busStopId");
        schedule.serviceNumber = JSONHelper.getString(json, "serviceNumber");
        schedule.direction = JSONHelper.getString(json, "direction");
        schedule.visit = JSONHelper.getInt(json, "visit", 1);
        schedule.minutes = JSONHelper.getInt(json, "minutes", 1);
        schedule.message = JSONHelper.getString(json, "message");
        return schedule;
    }
}
