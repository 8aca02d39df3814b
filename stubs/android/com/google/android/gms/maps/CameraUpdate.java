/*
 * Stands in for Google Maps' CameraUpdate (play-services-maps, which draws through Google Play
 * services, absent here): the camera that the update makes of the map's current one.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.function.UnaryOperator;

public final class CameraUpdate
{
    final UnaryOperator<CameraPosition> move;

    CameraUpdate(UnaryOperator<CameraPosition> move)
    {
        this.move = move;
    }
}
