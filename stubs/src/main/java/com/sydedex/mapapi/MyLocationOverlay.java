// Stands in for the map SDK's MyLocationOverlay: my location is the platform's last known location.
package com.sydedex.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class MyLocationOverlay extends Overlay {
	private final LocationManager manager;
	private boolean enabled;

	public MyLocationOverlay(Context context, MapView mapView) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean enableMyLocation() {
		enabled = true;
		return true;
	}

	// No compass is shown.
	public boolean enableCompass() {
		return false;
	}

	public GeoPoint getMyLocation() {
		if (enabled) {
			for (String provider : manager.getAllProviders()) {
				Location loc = manager.getLastKnownLocation(provider);
				if (loc != null)
					return new GeoPoint((int) (loc.getLatitude() * 1E6), (int) (loc.getLongitude() * 1E6));
			}
		}
		return null;
	}
}
