/*
 * Wraps the system WifiManager, taken from the application context so the manager never holds an
 * Activity. startScan is package-private and reached by CellLocationManager.
 */
package com.torveto.location;

import android.content.Context;
import android.net.wifi.WifiManager;

/** The Wi-Fi side of the network position: asks for a fresh scan of the access points around. */
public class WifiInfoManager {

	private final WifiManager wifi;

	public WifiInfoManager(Context context) {
		wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	void startScan() {
		wifi.startScan();
	}
}
