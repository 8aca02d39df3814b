/*
 * Lets tests reach the GoogleMap held by the map fragment that the app adds under R.id.map,
 * reading its marker and listener fields directly. The tap helpers call the click listeners the
 * app registered. They need the map to exist and the listeners to be set first.
 */
package com.google.android.gms.maps;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.lorvavex.mybuskaki.R;

import java.util.Map;

/**
 * What the tests read of the Maps stand-in (its markers, with their positions, and its camera), and the map's part
 * they play: handing a marker to the listener that the app set for a tap on it or on its info window.
 */
public final class StandInMap
{
    private StandInMap() { }

    /** The map in the fragment's map container, or null before the app adds it. */
    public static GoogleMap of(Fragment host)
    {
        SupportMapFragment map = (SupportMapFragment) host.getChildFragmentManager().findFragmentById(R.id.map);
        return map == null ? null : map.map;
    }

    public static Map<Marker, LatLng> markers(Fragment host)
    {
        // Before the map exists this returns an empty immutable map instead of null, so callers
        // can check its size without a null test.
        return of(host) == null ? Map.of() : of(host).markers;
    }

    public static boolean tapMarker(Fragment host, Marker marker)
    {
        return of(host).markerClick.onMarkerClick(marker);
    }

    public static void tapInfoWindow(Fragment host, Marker marker)
    {
        of(host).infoWindowClick.onInfoWindowClick(marker);
    }
}
