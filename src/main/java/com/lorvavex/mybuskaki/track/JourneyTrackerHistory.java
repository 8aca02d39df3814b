/*
 * Keeps past journey tracker entries as a JSON array in preferences, each with an id, tracker
 * info, pinned flag and date. Each mutating method loads the whole list with getAll, changes it in
 * memory and writes it back with putAll, so a mutation also stores getAll's filtering, sorting and
 * trimming. getAll drops entries whose stops or service no longer exist in DataMall, puts pinned
 * entries first, then orders by service number, and keeps every pinned entry plus at most ten
 * unpinned ones.
 */
package com.lorvavex.mybuskaki.track;

import android.content.Context;

import com.lorvavex.mybuskaki.domain.BusService;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.domain.Preferences;
import com.lorvavex.mybuskaki.util.JSONHelper;
import com.lorvavex.mybuskaki.util.ListHelper;
import com.lorvavex.mybuskaki.util.Logger;
import com.lorvavex.mybuskaki.util.TimeHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * History manager
 */
public class JourneyTrackerHistory {

    /**
     * Random UUID set by add, or on load when the stored item lacks one.
     */
    private String id;
    private JourneyTrackerInfo trackerInfo;
    private boolean pinned;
    private Date date;

    public String getId() {
        return id;
    }

    public JourneyTrackerInfo getJourneyTrackerInfo() {
        return trackerInfo;
    }

    public Date getDate() {
        return date;
    }

    public boolean isPinned() {
        return pinned;
    }

    /**
     * An unknown id changes nothing but still rewrites the list in its getAll form.
     */
    public static void pin(Context context, String uuid) {
        List<JourneyTrackerHistory> histories = getAll(context);

        for (JourneyTrackerHistory history : histories) {
            if (uuid.equals(history.id)) {
                history.pinned = true;
                break;
            }
        }

        putAll(context, histories);
    }

    public static void unpin(Context context, String uuid) {
        List<JourneyTrackerHistory> histories = getAll(context);

        for (JourneyTrackerHistory history : histories) {
            if (uuid.equals(history.id)) {
                history.pinned = false;
                break;
            }
        }

        putAll(context, histories);
    }

    /**
     * Moves the entry's date to the current time, leaving its pin state alone.
     */
    public static void touch(Context context, String uuid) {
        List<JourneyTrackerHistory> histories = getAll(context);

        for (JourneyTrackerHistory history : histories) {
            if (uuid.equals(history.id)) {
                history.date = TimeHelper.getCurrentTime();
                break;
            }
        }

        putAll(context, histories);
    }

    public static void add(Context context, JourneyTrackerInfo trackerInfo) {
        // New entries default to unpinned and stamped with the current time.
        add(context, trackerInfo, false, System.currentTimeMillis());
    }

    public static void add(Context context, JourneyTrackerInfo trackerInfo, boolean pinned, long timestamp) {
        JourneyTrackerHistory history = new JourneyTrackerHistory();
        // A fresh id is made even when a matching entry exists; it is then discarded.
        history.id = UUID.randomUUID().toString();
        history.trackerInfo = trackerInfo;
        history.pinned = pinned;
        history.date = new Date(timestamp);

        List<JourneyTrackerHistory> histories = getAll(context);
        boolean exists = false;

        for (JourneyTrackerHistory eachHistory : histories) {
            // Matching uses JourneyTrackerInfo.equals, so equal info updates the first existing
            // entry rather than adding a duplicate.
            if (eachHistory.trackerInfo.equals(trackerInfo)) {
                exists = true;

                // The date only moves forward; an older timestamp never rolls back a newer entry.
                if (eachHistory.date.getTime() < timestamp) {
                    eachHistory.date = history.date;
                }

                // A pinned add pins the existing entry, but an unpinned add never unpins it.
                if (pinned) {
                    eachHistory.pinned = pinned;
                }

                break;
            }
        }

        if (! exists) {
            Logger.debug("#: adding track info to history ..");

            // Inserted at the front, so the saved list can briefly hold eleven unpinned entries;
            // the next getAll re-sorts and trims it.
            histories.add(0, history);
        } else {
            Logger.debug("#: updating track info in history ..");
        }

        putAll(context, histories);
    }

    public static void clear(Context context) {
        // Only pinned entries survive a clear.
        List<JourneyTrackerHistory> journeyTrackerHistories = new ArrayList<>(10);
        List<JourneyTrackerHistory> histories = getAll(context);

        for (JourneyTrackerHistory history : histories) {
            if (history.pinned) {
                journeyTrackerHistories.add(history);
            }
        }

        putAll(context, journeyTrackerHistories);
    }

    public static void putAll(Context context, List<JourneyTrackerHistory> histories) {
        JSONArray rootJSON = new JSONArray();

        for (JourneyTrackerHistory history : histories) {
            try {
                JSONObject itemJSON = new JSONObject();
                itemJSON.put("id", history.id);
                // Tracker fields go into the same flat object as id, pinned and timestamp, where
                // fromJSON reads them back in getAll.
                history.trackerInfo.setJSON(itemJSON);
                itemJSON.put("pinned", history.pinned);
                itemJSON.put("timestamp", history.date.getTime());

                rootJSON.put(itemJSON);
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        Logger.debug("#: saving journey tracking history ..");

        Preferences.setJourneyTrackingHistory(context, rootJSON.toString());
    }

    public static List<JourneyTrackerHistory> getAll(Context context) {
        List<JourneyTrackerHistory> journeyTrackerHistories = new ArrayList<>(10);
        String data = Preferences.getPrefJourneyTrackingHistory(context);
        int pinnedCount = 0;
        int unpinnedCount = 0;

        // A null or blank stored value gives an empty list.
        if (data != null && ! data.isBlank()) {
            try {
                JSONArray rootJSON = new JSONArray(data);

                for (int i = 0; i < rootJSON.length(); i++) {
                    JSONObject itemJSON = rootJSON.getJSONObject(i);
                    JourneyTrackerHistory history = new JourneyTrackerHistory();
                    // A missing id gets a new UUID on every load until some putAll stores it.
                    history.id = JSONHelper.getString(itemJSON,"id", UUID.randomUUID().toString());
                    history.trackerInfo = JourneyTrackerInfo.fromJSON(itemJSON);
                    history.pinned = JSONHelper.getBoolean(itemJSON, "pinned", false);
                    // A missing timestamp becomes the epoch date.
                    history.date = new Date(JSONHelper.getLong(itemJSON, "timestamp", 0L));

                    // The source stop may be null; every other stop and the service must still
                    // exist, or the entry is skipped and dropped at the next save.
                    if (DataMall.existsBusStop(context, history.trackerInfo.getFromBusStopId()) &&
                            DataMall.existsBusStop(context, history.trackerInfo.getToBusStopId()) &&
                            (history.trackerInfo.getSourceBusStopId() == null || DataMall.existsBusStop(context, history.trackerInfo.getSourceBusStopId())) &&
                            DataMall.existsBusStop(context, history.trackerInfo.getDestinationBusStopId()) &&
                            DataMall.existsBusService(context, history.trackerInfo.getServiceNumber())) {

                        journeyTrackerHistories.add(history);

                        if (history.pinned) {
                            pinnedCount += 1;
                        } else {
                            unpinnedCount += 1;
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        // Pinned first, then by service number
        ListHelper.sort(journeyTrackerHistories, (o1, o2) -> {
            // Entries with the same pin state order by comparable service number string.
            if ((o1.pinned && o2.pinned) || (! o1.pinned && ! o2.pinned)) {
                return BusService.convertServiceNumberToComparableString(o1.trackerInfo.getServiceNumber()).compareTo(BusService.convertServiceNumberToComparableString(o2.trackerInfo.getServiceNumber()));
            } else {
                if (o1.pinned) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });

        // Keep all pinned entries and at most 10 unpinned ones
        if (unpinnedCount > 10) {
            // Example: 3 pinned and 14 unpinned after sorting keep the first 13, the 3 pinned plus
            // the 10 unpinned that sort first.
            journeyTrackerHistories = journeyTrackerHistories.subList(0, pinnedCount + 10);
        }

        return journeyTrackerHistories;
    }
}
