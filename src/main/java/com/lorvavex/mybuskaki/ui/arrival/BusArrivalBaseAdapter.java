/*
 * Base for list adapters that merge a bus stop's listed services with live arrival results.
 * setBusStop loads the stop's services from DataMall and indexes them by service number and by
 * direction keys. updateBusArrivalInfo then matches each arrival result to an indexed entry,
 * appends services it cannot match, and sets each entry's status text. Filtering keeps selected
 * service keys, getFilter narrows them to this stop's services, and subclasses react to toggles
 * through onFilterToggled. setBusStop must run before updateBusArrivalInfo, since the indexes are
 * null until then.
 */
package com.lorvavex.mybuskaki.ui.arrival;

import android.content.Context;
import android.widget.BaseAdapter;

import com.lorvavex.mybuskaki.domain.BusService;
import com.lorvavex.mybuskaki.domain.BusServiceArrivalInfo;
import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.domain.BusStopArrivalInfo;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BusArrivalBaseAdapter extends BaseAdapter {

    /**
     * Selected service keys, which may include keys from other stops; final, so setBusStop refills
     * it in place.
     */
    protected final List<String> filterList;
    protected final Context context;
    protected List<BusServiceArrivalInfo> list;
    /**
     * Maps service number to entry; when a stop lists a number more than once, the first entry
     * loaded is kept.
     */
    protected Map<String,BusServiceArrivalInfo> map;
    /**
     * Maps "svc#dir@visit" and "svc#dir" keys to entries, and for the shorter key the last entry
     * loaded wins. Example: service 10, direction 1, visit 2 is stored as "10#1@2" and "10#1".
     */
    protected Map<String,BusServiceArrivalInfo> directionalMap;
    protected BusStop busStop;
    protected boolean filtered;
    protected boolean showNonOperatingServices;
    /**
     * Set by updateBusArrivalInfo when any entry gets a live time, and cleared only by setBusStop.
     */
    protected boolean hasOperatingServices;
    protected boolean error;
    protected boolean networkError;
    /**
     * Last arrival result applied; hasTimings reports whether it is non-null, and copyStatesFrom
     * replays it.
     */
    protected BusStopArrivalInfo arrivalInfo;

    protected BusArrivalBaseAdapter(Context context) {
        super();
        this.context = context;
        map = null;
        directionalMap = null;
        list = new ArrayList<>();
        busStop = null;
        filtered = true;
        filterList = new ArrayList<>();
        showNonOperatingServices = false;
        hasOperatingServices = false;
        error = false;
        networkError = false;
        arrivalInfo = null;
    }

    /**
     * Resets all per-stop state, so the filter-enabled and show-non-operating flags have to be set
     * again after this call, as copyStatesFrom does.
     */
    public void setBusStop(BusStop busStop, List<String> allFilterList) {
        this.busStop = busStop;
        this.filterList.clear();
        this.filterList.addAll(allFilterList);
        filtered = true;
        showNonOperatingServices = false;
        hasOperatingServices = false;
        error = false;
        networkError = false;
        list = DataMall.getBusServicesAsArrivalDepartureInfo(context, busStop.getBusStopId());
        arrivalInfo = null;
        map = new HashMap<>(list.size());
        directionalMap = new HashMap<>(list.size());
        for (BusServiceArrivalInfo info : list) {
            BusService service = info.getBusService();
            // Entries from the stop's own service list are marked as database-sourced, unlike
            // entries added later from arrival results.
            info.setSource(BusServiceArrivalInfo.SOURCE_DATABASE);
            if (!map.containsKey(service.getServiceNumber())) {
                map.put(service.getServiceNumber(), info);
            }
            directionalMap.put(String.format("%s#%s@%d", service.getServiceNumber(), service.getDirection(), service.getVisit()), info);
            directionalMap.put(String.format("%s#%s", service.getServiceNumber(), service.getDirection()), info);
        }
    }

    public BusStop getBusStop() {
        return busStop;
    }

    public void updateBusArrivalInfo(BusStopArrivalInfo arrivalInfo) {
        try {
            this.arrivalInfo = arrivalInfo;
            List<BusServiceArrivalInfo> result = arrivalInfo.getArrivalInfo();
            error = arrivalInfo.hasError();
            networkError = (arrivalInfo.hasError() && arrivalInfo.getError() == BusStopArrivalInfo.ERROR_NETWORK);
            if (result != null) {
                // Every entry starts stale and only entries matched below are cleared, so services
                // missing from this result end up as "No Est".
                for (BusServiceArrivalInfo info : list) {
                    info.setStale(true);
                }
                for (BusServiceArrivalInfo info : result) {
                    String svcNo = info.getBusService().getServiceNumber();
                    // Results without a direction are matched on service number alone.
                    if (info.getDirection() == null) {
                        if (map.containsKey(svcNo)) {
                            BusServiceArrivalInfo existing = map.get(svcNo);
                            existing.copyFrom(info);
                            existing.setStale(false);
                        } else {
                            String fstSvcNo = info.getBusService().getServiceNumber();
                            // An unmatched service is appended as a stop-by entry only under a
                            // suffix rule: a number ending in G or W is always added, and a plain
                            // number only when no G or W variant of it is indexed. Example: result
                            // "2" with "2G" indexed is dropped, while "2G" itself would be added.
                            if (fstSvcNo.endsWith("G") ||
                                fstSvcNo.endsWith("W") ||
                                (!(map.containsKey(fstSvcNo + "G") || map.containsKey(fstSvcNo + "W")))) {
                                BusServiceArrivalInfo newInfo = new BusServiceArrivalInfo();
                                newInfo.setBusService(info.getBusService());
                                newInfo.copyFrom(info);
                                newInfo.setSource(BusServiceArrivalInfo.SOURCE_ARRIVAL_INFO);
                                newInfo.setStopBy(true);
                                newInfo.setStale(false);
                                list.add(newInfo);
                                map.put(fstSvcNo, newInfo);
                            }
                        }
                    } else {
                        // Directional results try the most specific key first, then the key
                        // without the visit, then the plain service number.
                        String dirSvcNo = String.format("%s#%s@%d", svcNo, info.getDirection(), info.getVisit());
                        if (directionalMap.containsKey(dirSvcNo)) {
                            BusServiceArrivalInfo existing = directionalMap.get(dirSvcNo);
                            existing.copyFrom(info);
                            existing.setStale(false);
                        } else {
                            dirSvcNo = String.format("%s#%s", svcNo, info.getDirection());
                            if (directionalMap.containsKey(dirSvcNo)) {
                                BusServiceArrivalInfo existing = directionalMap.get(dirSvcNo);
                                existing.copyFrom(info);
                                existing.setStale(false);
                            } else {
                                Logger.warn("#: cannot find directional service number in bus service list: %s direction: %s", info.getBusService().getServiceNumber(), info.getDirection());
                                String fstSvcNo = info.getBusService().getServiceNumber();
                                if (map.containsKey(fstSvcNo)) {
                                    BusServiceArrivalInfo existing = map.get(fstSvcNo);
                                    // The plain-number fallback fills only an entry not yet
                                    // updated in this pass, so it never overwrites a more precise
                                    // directional match.
                                    if (existing.isStale()) {
                                        existing.copyFrom(info);
                                        existing.setStale(false);
                                    }
                                } else {
                                    if (fstSvcNo.endsWith("G") ||
                                                fstSvcNo.endsWith("W") ||
                                                (!(map.containsKey(fstSvcNo + "G") || map.containsKey(fstSvcNo + "W")))) {
                                        BusServiceArrivalInfo newInfo = new BusServiceArrivalInfo();
                                        newInfo.setBusService(info.getBusService());
                                        newInfo.copyFrom(info);
                                        newInfo.setSource(BusServiceArrivalInfo.SOURCE_ARRIVAL_INFO);
                                        newInfo.setStopBy(true);
                                        newInfo.setStale(false);
                                        list.add(newInfo);
                                        map.put(fstSvcNo, newInfo);
                                    }
                                }
                            }
                        }
                    }
                }
                for (BusServiceArrivalInfo info : list) {
                    // A service counts as operating only if it was matched in this pass and its
                    // next bus has an arrival time.
                    if (!info.isStale() && info.getNextBus() != null && info.getNextBus().getArrivalTime() != null) {
                        info.setStatus("In Operation");
                        hasOperatingServices = true;
                    } else {
                        info.setStatus("No Est");
                    }
                }
            } else {
                // A null result list means the request failed: every entry is cleared and labelled
                // by error type, and hasOperatingServices is left unchanged.
                if (networkError) {
                    for (BusServiceArrivalInfo info : list) {
                        info.setStatus("Network Error");
                        info.clear();
                    }
                } else {
                    for (BusServiceArrivalInfo info : list) {
                        info.setStatus("Server Error");
                        info.clear();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed, so callers get no failure signal.
            Logger.error(e);
        }
    }

    public boolean hasError() {
        return error;
    }

    public boolean hasNetworkError() {
        return networkError;
    }

    public boolean hasTimings() {
        return arrivalInfo != null;
    }

    /**
     * Returns the selected keys in the order of this stop's entries and drops selections for
     * services not at this stop.
     */
    protected List<String> getFilter() {
        List<String> result = new ArrayList<>(filterList.size());
        for (BusServiceArrivalInfo info : list) {
            if (filterList.contains(info.getKey())) {
                result.add(info.getKey());
            }
        }
        return result;
    }

    public boolean isFilterEnabled() {
        return filtered;
    }

    public void setFilterEnabled(boolean filtered) {
        this.filtered = filtered;
    }

    public void toggleFilter() {
        filtered = !filtered;
        onFilterToggled();
    }

    /**
     * True only for a partial selection: with 5 services, 2 selected gives true, while 0 or all 5
     * give false, since either means showing everything.
     */
    public boolean hasFilter() {
        List<String> filter = getFilter();
        return (!(filter.size() == 0 || filter.size() == list.size()));
    }

    public boolean hasFilteredBusServices() {
        return (filtered && hasFilter());
    }

    public boolean isShowNonOperatingServices() {
        return showNonOperatingServices;
    }

    public void setShowNonOperatingServices(boolean showNonOperatingServices) {
        this.showNonOperatingServices = showNonOperatingServices;
    }

    /**
     * Order matters: setBusStop resets the flags, so they are copied after it. The other adapter's
     * last result is replayed through the overridable updateBusArrivalInfo, so a subclass override
     * also runs.
     */
    public void copyStatesFrom(BusArrivalBaseAdapter other) {
        setBusStop(other.getBusStop(), other.getFilter());
        setFilterEnabled(other.isFilterEnabled());
        setShowNonOperatingServices(other.isShowNonOperatingServices());
        if (other.arrivalInfo != null) {
            updateBusArrivalInfo(other.arrivalInfo);
        } else {
            arrivalInfo = null;
        }
    }

    /**
     * Called after toggleFilter flips the flag, so the subclass can rebuild what it shows.
     */
    protected abstract void onFilterToggled();
}
