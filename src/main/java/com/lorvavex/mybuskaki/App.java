/*
 * Runs once when the application process starts: it applies the stored night-mode choice through
 * AppCompat before any activity is created, then initializes configuration, analytics and data,
 * and starts listening for time changes.
 */
package com.lorvavex.mybuskaki;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import com.lorvavex.mybuskaki.domain.Analytics;
import com.lorvavex.mybuskaki.domain.Configurations;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.domain.Preferences;
import com.lorvavex.mybuskaki.util.TimeHelper;

public class App extends Application
{
    public static final boolean DEBUG = false;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // set night mode
        switch (Preferences.getNightMode(this))
        {
            case "on":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case "off":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            // Any stored value other than "on" or "off" falls back to following the system
            // setting.
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }

        // make sure important classes are instantiated before using them
        Configurations.initialize(this);
        // Configurations is initialized first, ahead of analytics and data.
        Analytics.initialize(this);
        DataMall.ensureData(this);

        // listen for events that will cause the "currentTime" to change
        TimeHelper.startListeningToTimeChange(this);
    }
}
