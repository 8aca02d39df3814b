/*
 * Stands in for Google Maps' OnMapReadyCallback (play-services-maps, which draws through Google
 * Play services, absent here).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback
{
    void onMapReady(GoogleMap map);
}
