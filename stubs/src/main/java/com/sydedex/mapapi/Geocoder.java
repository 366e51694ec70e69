// Stands in for the map SDK's Geocoder: reverse geocoding is passed to the platform's Geocoder.
package com.sydedex.mapapi;

import android.content.Context;
import android.location.Address;

import java.io.IOException;
import java.util.List;

public class Geocoder {
	private final android.location.Geocoder geocoder;

	public Geocoder(Context context) {
		geocoder = new android.location.Geocoder(context);
	}

	public List<Address> getFromRawGpsLocation(double lat, double lon, int max) throws IOException {
		return geocoder.getFromLocation(lat, lon, max);
	}
}
