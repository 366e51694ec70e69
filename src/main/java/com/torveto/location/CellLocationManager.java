/*
 * Keeps the last network-provider position in two fields that read 0.0 until the first report. To
 * react to a fix, override onLocationChanged, which report calls after both fields are set. start
 * and stop do nothing.
 */
package com.torveto.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The network position (cell and Wi-Fi) from the platform's network location provider. It follows
 * nothing itself: myService's own listeners drive it, asking requestUpdate when the serving cell
 * changes, and each fix is stored and reported through onLocationChanged. The provider gives no
 * address, so address() is "".
 */
public class CellLocationManager {

	private final WifiInfoManager wifiInfo;
	private final LocationManager locationManager;
	private double latitude;
	private double longitude;

	public CellLocationManager(Context context, CellInfoManager cellInfo, WifiInfoManager wifiInfo) {
		this.wifiInfo = wifiInfo;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Nothing to register: myService's listeners call requestUpdate. */
	public void start() {
	}

	public void stop() {
	}

	/** Starts a Wi-Fi scan for the next fix and reports the network provider's last fix now. */
	public void requestUpdate() {
		// The scan is only started here, so its results can help a later fix. This call reports
		// whatever the provider already holds.
		wifiInfo.startScan();
		Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// getLastKnownLocation gives null when the provider has no fix yet; then nothing is
		// reported and the previous values stay.
		if (location != null)
			report(location);
	}

	private void report(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		// Both fields are written before the callback, so an override reads the new pair.
		onLocationChanged();
	}

	/** Called with each new position; read it through latitude(), longitude() and address(). */
	public void onLocationChanged() {
	}

	public double latitude() {
		return latitude;
	}

	public double longitude() {
		return longitude;
	}

	public String address() {
		return "";
	}
}
