/*
 * Stand-in for the Baidu location SDK's BDLocationListener (com.baidu.location), not the real SDK.
 */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
