/*
 * Stand-in for the Baidu map SDK's BaiduMap (com.baidu.mapapi.map), not the real SDK: the map
 * draws nothing, so overlays, info windows and camera moves are accepted and not shown, and no
 * marker can be tapped.
 */
package com.baidu.mapapi.map;

public class BaiduMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public Overlay addOverlay(OverlayOptions options) {
        return options.newOverlay();
    }

    public void showInfoWindow(InfoWindow infoWindow) {
    }

    public void hideInfoWindow() {
    }

    public void setMapStatus(MapStatusUpdate update) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }
}
