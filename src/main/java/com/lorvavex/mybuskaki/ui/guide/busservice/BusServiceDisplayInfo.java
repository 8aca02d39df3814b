/*
 * Wraps each bus service of a list with flags and a key that say how much detail is needed to tell
 * it apart from others with the same service number. A first pass records the distinct directions
 * per service number and which numbers repeat a direction; a second pass sets the flags and key.
 * The result is then sorted by normalized service number, direction and visit; an empty input
 * gives an empty list.
 */
package com.lorvavex.mybuskaki.ui.guide.busservice;

import com.lorvavex.mybuskaki.domain.BusService;
import com.lorvavex.mybuskaki.util.ListHelper;
import com.lorvavex.mybuskaki.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BusServiceDisplayInfo {
    private BusService busService;
    private boolean showDestination;
    private boolean showVisit;
    private String key;

    private BusServiceDisplayInfo() {
    }

    public BusService getBusService() {
        return busService;
    }

    public String getKey() {
        return key;
    }

    public boolean isShowDestination() {
        return showDestination;
    }

    public boolean isShowVisit() {
        return showVisit;
    }

    public static List<BusServiceDisplayInfo> generateBusServiceDisplayInfo(List<BusService> busServiceList) {
        List<BusServiceDisplayInfo> list = new ArrayList<>(busServiceList.size());

        // For each service number, the distinct directions seen, in first-seen order.
        Map<String, List<String>> directionByServiceNumber = new HashMap<>();
        // Numbers that appeared again with a direction already seen; a number can be added more
        // than once, which the later contains check tolerates.
        List<String> repeatServiceNumbers = new ArrayList<>();
        for (BusService busService : busServiceList) {
            BusServiceDisplayInfo info = new BusServiceDisplayInfo();
            info.busService = busService;
            list.add(info);

            List<String> directions = directionByServiceNumber.get(busService.getServiceNumber());
            if (directions == null) {
                directions = new ArrayList<>(2);
                directions.add(busService.getDirection());
                directionByServiceNumber.put(busService.getServiceNumber(), directions);
            } else if (directions.contains(busService.getDirection())) {
                repeatServiceNumbers.add(busService.getServiceNumber());
            } else {
                directions.add(busService.getDirection());
            }
        }

        for (BusServiceDisplayInfo info : list) {
            BusService busService = info.busService;
            // Example: "10" seen with directions "1" and "2" sets showDestination on both entries,
            // while a number seen once gets false. A repeat flag covers every entry of that
            // number, including ones in the other direction.
            info.showDestination = directionByServiceNumber.get(busService.getServiceNumber()).size() > 1;
            info.showVisit = repeatServiceNumbers.contains(busService.getServiceNumber());
            if (info.showVisit) {
                // Example keys: two "10" entries in direction "1" with visits 1 and 2 give
                // "10/1/1" and "10/1/2"; directions "1" and "2" without repeats give "10/1" and
                // "10/2"; a lone "10" keeps "10".
                info.key = String.format("%s/%s/%d",
                        busService.getServiceNumber(), busService.getDirection(), busService.getVisit());
            } else if (info.showDestination) {
                info.key = String.format("%s/%s",
                        busService.getServiceNumber(), busService.getDirection());
            } else {
                info.key = busService.getServiceNumber();
            }
        }

        // A sort failure is logged and the list is still returned instead of the exception
        // reaching the caller.
        try {
            ListHelper.sort(list, (o1, o2) -> {
                int res = o1.getBusService().getNormalizedServiceNumber().compareTo(o2.getBusService().getNormalizedServiceNumber());
                if (res == 0) {
                    res = o1.getBusService().getDirection().compareTo(o2.getBusService().getDirection());
                    if (res == 0) {
                        res = Integer.valueOf(o1.getBusService().getVisit()).compareTo(o2.getBusService().getVisit());
                    }
                }
                return res;
            });
        } catch (Exception e) {
            Logger.error(e);
        }

        return list;
    }
}
