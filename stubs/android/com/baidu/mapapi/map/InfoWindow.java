/*
 * Stand-in for the Baidu map SDK's InfoWindow (com.baidu.mapapi.map), not the real SDK: a popup
 * the map would show; the stand-in map shows none.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick();
    }

    public InfoWindow(BitmapDescriptor bitmap, LatLng position, int yOffset, OnInfoWindowClickListener listener) {
    }
}
