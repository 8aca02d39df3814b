/*
 * Stands in for Google Maps' BitmapDescriptor (play-services-maps, which draws through Google Play
 * services, absent here): a marker's icon, which nothing draws.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor
{
    BitmapDescriptor()
    {
    }
}
