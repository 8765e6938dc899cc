/*
 * Shows a "network unavailable" toast when a broadcast arrives and neither mobile nor Wi-Fi is
 * connected. It also shows the toast when the active network is Wi-Fi but reports itself
 * unavailable. ConnectivityManager is taken from the application instance rather than from the
 * broadcast's context.
 */
package com.ralrilia.filmfly.base.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.base.MApp;

/**
 * 监听网络变化的广播接收器
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectivityManager = (ConnectivityManager) MApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// If the device reports neither network type, nothing is shown.
		if (mobNetInfo != null || wifiNetInfo != null) {
			if ((mobNetInfo == null || !mobNetInfo.isConnected())
					&& (wifiNetInfo == null || !wifiNetInfo.isConnected())) {
				Utils.showToast("网络不可用");
			} else {
				// At least one network is connected at this point. Only an active Wi-Fi network
				// that is not available triggers the toast, and a null active network shows
				// nothing.
				NetworkInfo ani = connectivityManager.getActiveNetworkInfo();
				if (ani != null) {
					if (ani.getType() == ConnectivityManager.TYPE_WIFI) {
						if (!ani.isAvailable()) {
							Utils.showToast("网络不可用");
						}
					}
				}
			}
		}
	}
}
