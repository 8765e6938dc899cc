/*
 * Stand-in for the Baidu map SDK's MapStatusUpdateFactory (com.baidu.mapapi.map), not the real SDK.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdateFactory {

    public static MapStatusUpdate newLatLngZoom(LatLng center, float zoom) {
        return new MapStatusUpdate();
    }
}
