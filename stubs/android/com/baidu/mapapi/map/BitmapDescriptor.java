/*
 * Stand-in for the Baidu map SDK's BitmapDescriptor (com.baidu.mapapi.map), not the real SDK: an
 * image the map would draw; it holds none, as the map draws nothing.
 */
package com.baidu.mapapi.map;

public class BitmapDescriptor {

    public void recycle() {
    }
}
