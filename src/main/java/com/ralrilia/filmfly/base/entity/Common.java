/*
 * Shared string constants "location" and "locationAction".
 */
package com.ralrilia.filmfly.base.entity;

public class Common {
    public static final String LOCATION = "location";
    public static final String LOCATION_ACTION = "locationAction";
}
