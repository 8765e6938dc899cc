/*
 * Stand-in for the Baidu map SDK's Marker (com.baidu.mapapi.map), not the real SDK.
 */
package com.baidu.mapapi.map;

public class Marker extends Overlay {
}
