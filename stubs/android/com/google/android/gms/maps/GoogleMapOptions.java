/*
 * Stands in for Google Maps' GoogleMapOptions (play-services-maps, which draws through Google
 * Play services, absent here): only the camera is kept; there is no toolbar and one map type.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions
{
    CameraPosition camera;

    public GoogleMapOptions camera(CameraPosition camera)
    {
        this.camera = camera;
        return this;
    }

    public GoogleMapOptions mapToolbarEnabled(boolean enabled)
    {
        return this;
    }

    public GoogleMapOptions mapType(int mapType)
    {
        return this;
    }
}
