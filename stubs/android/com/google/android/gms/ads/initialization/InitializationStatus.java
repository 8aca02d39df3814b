/*
 * Stands in for Google Mobile Ads' InitializationStatus (play-services-ads, not served here):
 * the stand-in MobileAds has no ad adapters to report.
 */
package com.google.android.gms.ads.initialization;

public class InitializationStatus
{
    @Override
    public String toString()
    {
        return "no ad adapters";
    }
}
