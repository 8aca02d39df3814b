/*
 * Stands in for Google Maps' UiSettings (play-services-maps, which draws through Google Play
 * services, absent here): the stand-in map shows no controls, so there is nothing to set.
 */
package com.google.android.gms.maps;

public final class UiSettings
{
    UiSettings()
    {
    }

    public void setMapToolbarEnabled(boolean enabled)
    {
    }
}
