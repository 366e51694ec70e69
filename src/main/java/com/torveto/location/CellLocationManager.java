package com.torveto.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

/**
 * The network position (cell and Wi-Fi) from the platform's network location provider. Each new
 * fix is stored and reported through onLocationChanged (on the main thread for the fixes start()
 * follows). The provider gives no address, so address() is "".
 */
public class CellLocationManager {

	private final CellInfoManager cellInfo;
	private final WifiInfoManager wifiInfo;
	private final LocationManager locationManager;
	private double latitude;
	private double longitude;

	private final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			report(location);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	private PhoneStateListener cellListener;

	public CellLocationManager(Context context, CellInfoManager cellInfo, WifiInfoManager wifiInfo) {
		this.cellInfo = cellInfo;
		this.wifiInfo = wifiInfo;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Follows the network provider, and asks again whenever the serving cell changes. */
	public void start() {
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10L, 500,
				listener, Looper.getMainLooper());
		cellListener = new PhoneStateListener() {
			@Override
			public void onCellLocationChanged(CellLocation location) {
				requestUpdate();
			}
		};
		cellInfo.listen(cellListener, PhoneStateListener.LISTEN_CELL_LOCATION);
	}

	public void stop() {
		locationManager.removeUpdates(listener);
		if (cellListener != null)
			cellInfo.listen(cellListener, PhoneStateListener.LISTEN_NONE);
	}

	/** Starts a Wi-Fi scan for the next fix and reports the network provider's last fix now. */
	public void requestUpdate() {
		wifiInfo.startScan();
		Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location != null)
			report(location);
	}

	private void report(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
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
