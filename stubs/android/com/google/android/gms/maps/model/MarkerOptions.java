/*
 * Stands in for Google Maps' MarkerOptions (play-services-maps, which draws through Google Play
 * services, absent here). Only the position is kept: nothing is drawn, so the look (icon, anchor,
 * title, snippet, z-index) goes nowhere.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
    LatLng position;

    public MarkerOptions position(LatLng position)
    {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon)
    {
        return this;
    }

    public MarkerOptions anchor(float u, float v)
    {
        return this;
    }

    public MarkerOptions title(String title)
    {
        return this;
    }

    public MarkerOptions snippet(String snippet)
    {
        return this;
    }

    public MarkerOptions zIndex(float zIndex)
    {
        return this;
    }
}
