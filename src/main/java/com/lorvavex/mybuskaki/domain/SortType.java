/*
 * Holds two string constants, "name" and "location", used as sort-type values.
 */
package com.lorvavex.mybuskaki.domain;

public class SortType {
    public static final String NAME = "name";
    public static final String LOCATION = "location";
}
