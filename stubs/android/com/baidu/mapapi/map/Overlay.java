/*
 * Stand-in for the Baidu map SDK's Overlay (com.baidu.mapapi.map), not the real SDK.
 */
package com.baidu.mapapi.map;

public class Overlay {
}
