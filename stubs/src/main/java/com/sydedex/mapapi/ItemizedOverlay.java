// Stands in for the map SDK's ItemizedOverlay: an overlay of markers (drawn as nothing, so the
// marker image is not kept).
package com.sydedex.mapapi;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	protected final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
	}

	public Item getItem(int index) {
		return items.get(index);
	}
}
