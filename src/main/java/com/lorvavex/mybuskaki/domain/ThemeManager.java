/*
 * Maps stored theme ids "1" to "6" to style resources and applies the chosen one to activities.
 * The lookup map is built lazily on first use by getThemeResourceId or getThemeNames;
 * getInitialThemeNames returns a fixed list without it. The helpers resolve theme attributes to
 * colours or resource ids, pick the normal or night map style from the current configuration's
 * night flag, and paint three colour swatches to preview a theme.
 */
package com.lorvavex.mybuskaki.domain;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

import com.lorvavex.mybuskaki.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThemeManager {

    public static final String Theme_Mint = "1";
    public static final String Theme_Azure = "2";
    public static final String Theme_Carnation = "3";
    public static final String Theme_Green = "4";
    public static final String Theme_Blue = "5";
    public static final String Theme_Red = "6";

    /**
     * Stays null until initializeThemes runs; after that it holds the six ids as keys.
     */
    private static Map<String, AppTheme> map = null;

    /**
     * Used when the stored theme id is not a key in the map.
     */
    private static final int defaultTheme = R.style.Theme_MyBusKaki_Mint;

    /**
     * Android applies a theme set this way only to views inflated afterwards, so this must run
     * before the activity sets its content view.
     */
    public static void setTheme(Activity activity) {
        activity.setTheme(getThemeResourceId(activity));
    }

    /**
     * For example, stored "2" gives Theme_MyBusKaki_Sky, and an unknown value such as "9" falls
     * back to the Mint style.
     */
    public static int getThemeResourceId(Context applicationContext) {
        initializeThemes();
        String theme = Preferences.getTheme(applicationContext);
        if(map.containsKey(theme))
            return map.get(theme).resourceId;
        else
            return defaultTheme;
    }

    /**
     * The list follows HashMap key order, which is unspecified. getInitialThemeNames gives the
     * fixed order "1" through "6".
     */
    public static List<String> getThemeNames() {
        initializeThemes();

        return new ArrayList<>(map.keySet());
    }

    public static List<String> getInitialThemeNames() {
        List<String> themes = new ArrayList<>();
        themes.add(Theme_Mint);
        themes.add(Theme_Azure);
        themes.add(Theme_Carnation);
        themes.add(Theme_Green);
        themes.add(Theme_Blue);
        themes.add(Theme_Red);
        return themes;
    }

    private static void initializeThemes(){
        if(map == null){
            map = new HashMap<>();
            map.put(Theme_Mint, new AppTheme(Theme_Mint, "Mint", R.style.Theme_MyBusKaki_Mint));
            map.put(Theme_Azure, new AppTheme(Theme_Azure, "Azure", R.style.Theme_MyBusKaki_Sky));
            map.put(Theme_Carnation, new AppTheme(Theme_Carnation, "Carnation", R.style.Theme_MyBusKaki_Carnation));
            map.put(Theme_Green, new AppTheme(Theme_Green, "Green", R.style.Theme_MyBusKaki_Green));
            map.put(Theme_Blue, new AppTheme(Theme_Blue, "Blue", R.style.Theme_MyBusKaki_Blue));
            map.put(Theme_Red, new AppTheme(Theme_Red, "Red", R.style.Theme_MyBusKaki_Red));
        }
    }

    /**
     * resolveAttribute with resolveRefs true follows references to the final value. If the
     * attribute is not found, the fresh TypedValue keeps data 0.
     */
    public static int getColor(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attr, typedValue, true);

        return typedValue.data;
    }

    /**
     * Returns the resource id the attribute resolves to, not its raw data value.
     */
    public static int resolveResourceId(Context context, int attr){
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attr, typedValue, true);

        return typedValue.resourceId;
    }

    /**
     * Reads the night flag of the current resource configuration, not the night-mode preference
     * stored in Preferences.
     */
    public static boolean isNightMode(Context context){
        Configuration c = context.getResources().getConfiguration();

        boolean isNightMode = (c.uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        return isNightMode;
    }

    public static int getMapStyleResourceId(Context context){
        return isNightMode(context) ? R.raw.map_style_night : R.raw.map_style;
    }

    public static int getMapPlainStyleResourceId(Context context){
        return isNightMode(context) ? R.raw.map_style_night_plain : R.raw.map_style_plain;
    }

    /**
     * Green, Blue and Red use one colour for both primary and secondary, while the other themes
     * use two shades. The background follows the current night flag, and an unknown id leaves all
     * three views unchanged.
     */
    public static void setThemeSampleView(View view, String theme) {
        Context context = view.getContext();
        View primary = view.findViewById(R.id.primary_color);
        View secondary = view.findViewById(R.id.secondary_color);
        View background = view.findViewById(R.id.background_color);

        switch (theme) {
            case Theme_Green:
                primary.setBackgroundResource(R.color.theme4_green);
                secondary.setBackgroundResource(R.color.theme4_green);
                background.setBackgroundResource(!isNightMode(context) ? android.R.color.background_light : android.R.color.background_dark);
                break;
            case Theme_Azure:
                primary.setBackgroundResource(R.color.sky_100);
                secondary.setBackgroundResource(R.color.sky_200);
                background.setBackgroundResource(!isNightMode(context) ? android.R.color.background_light : android.R.color.background_dark);
                break;
            case Theme_Carnation:
                primary.setBackgroundResource(R.color.rose_100);
                secondary.setBackgroundResource(R.color.rose_200);
                background.setBackgroundResource(!isNightMode(context) ? android.R.color.background_light : android.R.color.background_dark);
                break;
            case Theme_Blue:
                primary.setBackgroundResource(R.color.theme5_blue);
                secondary.setBackgroundResource(R.color.theme5_blue);
                background.setBackgroundResource(!isNightMode(context) ? android.R.color.background_light : android.R.color.background_dark);
                break;
            case Theme_Red:
                primary.setBackgroundResource(R.color.theme6_red);
                secondary.setBackgroundResource(R.color.theme6_red);
                background.setBackgroundResource(!isNightMode(context) ? android.R.color.background_light : android.R.color.background_dark);
                break;
            case Theme_Mint:
                primary.setBackgroundResource(R.color.mint_100);
                secondary.setBackgroundResource(R.color.mint_200);
                background.setBackgroundResource(!isNightMode(context) ? android.R.color.background_light : android.R.color.background_dark);
                break;
            default:
                break;
        }
    }
}
