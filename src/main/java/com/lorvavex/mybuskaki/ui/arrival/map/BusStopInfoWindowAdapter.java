/*
 * Supplies the contents of Google Maps info windows: a marker tagged with a BusStop gets a layout
 * listing its services under a singular or plural label, and any other marker gets a title-only
 * layout showing its tag as text. The services text is built once per stop id and then served from
 * a cache held by this adapter.
 */
package com.lorvavex.mybuskaki.ui.arrival.map;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.BusStop;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;
import java.util.Map;

public class BusStopInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private final Activity activity;
    /**
     * Maps a bus stop id to its services text. It lives only as long as this adapter, and
     * MapFragment installs a new adapter every time it configures the map.
     */
    private final Map<String, String> cache;

    public BusStopInfoWindowAdapter(Activity activity) {
        this.activity = activity;
        this.cache = new HashMap<>();
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null keeps the map's default window frame, so the map then asks
        // getInfoContents for the body.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View view;

        if (marker.getTag() instanceof BusStop) {
            view = activity.getLayoutInflater().inflate(R.layout.infocontent_journey_tracker, null);

            BusStop busStop = (BusStop) marker.getTag();

            if (busStop != null) {
                TextView busServices = view.findViewById(R.id.bus_services);
                TextView busServicesLabel = view.findViewById(R.id.bus_services_label);

                String busServicesText;
                if (cache.containsKey(busStop.getBusStopId())) {
                    busServicesText = cache.get(busStop.getBusStopId());
                } else {
                    busServicesText = busStop.getBusServicesAsText(activity);
                    cache.put(busStop.getBusStopId(), busServicesText);
                }

                // Switch between 'Services' or 'Service' depending on how many services registered for this bus stop
                if (busServicesText.contains(",") || busServicesText.contains("/")) {
                    // A comma or slash in the text means more than one service is listed, so "10,
                    // 14" gets the plural label and "10" the singular one.
                    busServicesLabel.setText(activity.getString(R.string.label_bus_services));
                } else {
                    busServicesLabel.setText(activity.getString(R.string.label_bus_service));
                }

                busServices.setText(busServicesText);
            }

        } else { // 'You are here' marker
            view = activity.getLayoutInflater().inflate(R.layout.infocontent_title_only, null);
            // A marker with no tag shows an empty title instead of failing.
            String title = (marker.getTag() == null) ? "" : (String) marker.getTag();
            TextView titleTextView = view.findViewById(R.id.title);
            titleTextView.setText(title);
        }

        return view;
    }
}
