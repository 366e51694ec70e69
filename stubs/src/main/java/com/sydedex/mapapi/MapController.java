// Stands in for the map SDK's MapController: moves and zooms its MapView (no animation).
package com.sydedex.mapapi;

public class MapController {
	private final MapView view;

	MapController(MapView view) {
		this.view = view;
	}

	public void animateTo(GeoPoint point) {
		view.center = point;
	}

	public int setZoom(int level) {
		view.zoom = level;
		return level;
	}
}
