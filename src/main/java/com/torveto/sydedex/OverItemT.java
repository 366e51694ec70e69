/*
 * Builds a one-item overlay. The constructor turns degrees into the integer microdegrees GeoPoint
 * takes and adds the shop's item to the inherited items list.
 */
package com.torveto.sydedex;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.sydedex.mapapi.GeoPoint;
import com.sydedex.mapapi.ItemizedOverlay;
import com.sydedex.mapapi.OverlayItem;

/**
 * The shop's marker on the map: one item at the shop's point, with its title and address.
 */
public class OverItemT extends ItemizedOverlay<OverlayItem> {
	public OverItemT(Drawable marker, Context context, double lat, double lon, String title, String address) {
		super(marker);
		// Example: latitude 31.2304 becomes 31230400; the int cast drops any fraction beyond six
		// decimals.
		items.add(new OverlayItem(new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)), title, address));
	}
}
