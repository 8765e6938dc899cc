/*
 * Stand-in for the Baidu map SDK's MarkerOptions (com.baidu.mapapi.map), not the real SDK: the
 * options are accepted and, as the map draws nothing, not kept.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {

    public enum MarkerAnimateType {
        drop
    }

    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public MarkerOptions zIndex(int zIndex) {
        return this;
    }

    public MarkerOptions animateType(MarkerAnimateType type) {
        return this;
    }

    @Override
    Overlay newOverlay() {
        return new Marker();
    }
}
