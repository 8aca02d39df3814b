/*
 * Stands in for Google Maps' MapStyleOptions (play-services-maps, which draws through Google Play
 * services, absent here): the style's JSON, read from the raw resource that the app names.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class MapStyleOptions
{
    private final String json;

    private MapStyleOptions(String json)
    {
        this.json = json;
    }

    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId)
    {
        try (InputStream in = context.getResources().openRawResource(resourceId))
        {
            return new MapStyleOptions(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            throw new Resources.NotFoundException("map style " + resourceId + ": " + e.getMessage());
        }
    }
}
