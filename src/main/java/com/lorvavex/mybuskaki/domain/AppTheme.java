/*
 * Immutable value holder pairing a theme's name and title with a resource id.
 */
package com.lorvavex.mybuskaki.domain;

public class AppTheme {

    public final String name;
    public final String title;
    public final int resourceId;

    public AppTheme(String name, String title, int resourceId) {
        this.name = name;
        this.title = title;
        this.resourceId = resourceId;
    }
}
