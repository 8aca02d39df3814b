/*
 * Stands in for Google Maps' Marker (play-services-maps, which draws through Google Play services,
 * absent here): a place among its map's markers, with the app's tag. Its map shows its info window.
 */
package com.google.android.gms.maps.model;

import java.util.Map;
import java.util.function.Consumer;

public final class Marker
{
    private final Map<Marker, LatLng> markers;
    private final Consumer<Marker> infoWindow;
    private Object tag;

    /** For GoogleMap.addMarker, in another package: the marker joins the map's markers at its position. */
    public Marker(MarkerOptions options, Map<Marker, LatLng> markers, Consumer<Marker> infoWindow)
    {
        this.markers = markers;
        this.infoWindow = infoWindow;
        markers.put(this, options.position);
    }

    public void setTag(Object tag)
    {
        this.tag = tag;
    }

    public Object getTag()
    {
        return tag;
    }

    /** Nothing is drawn, so there is no order to draw in. */
    public void setZIndex(float zIndex)
    {
    }

    public void showInfoWindow()
    {
        infoWindow.accept(this);
    }

    public void remove()
    {
        markers.remove(this);
    }
}
