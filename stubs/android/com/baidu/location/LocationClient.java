/*
 * Stand-in for the Baidu location SDK's LocationClient (com.baidu.location), not the real SDK:
 * there is no positioning service here, so it keeps its listeners and never finds a fix by itself.
 * A test hands one over with deliver(BDLocation); the app never calls that.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private static LocationClient latest;
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private boolean started;

    public LocationClient(Context context, LocationClientOption option) {
        latest = this;
    }

    public void setLocOption(LocationClientOption option) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void requestLocation() {
    }

    /**
     * Test hook: hands the fix, on the main looper, to the listeners of the client made last (the
     * app makes one per start), if that client is started by then.
     */
    public static void deliver(final BDLocation location) {
        final LocationClient client = latest;
        if (client == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!client.started) {
                    return;
                }
                for (BDLocationListener listener : new ArrayList<BDLocationListener>(client.listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }
}
