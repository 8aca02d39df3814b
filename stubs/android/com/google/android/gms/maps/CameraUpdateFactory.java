/*
 * Stands in for Google Maps' CameraUpdateFactory (play-services-maps, which draws through Google
 * Play services, absent here). A bounds update centres on the bounds and keeps the zoom: with no
 * tiles drawn, no zoom needs to fit them.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory
{
    private CameraUpdateFactory()
    {
    }

    public static CameraUpdate newCameraPosition(CameraPosition camera)
    {
        return new CameraUpdate(current -> camera);
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom)
    {
        return new CameraUpdate(current -> new CameraPosition(target, zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding)
    {
        // The padding is ignored; the real update fits the bounds inside that margin.
        return new CameraUpdate(current -> new CameraPosition(bounds.getCenter(), current.zoom, current.tilt, current.bearing));
    }
}
