// Stands in for the map SDK's RouteOverlay: puts a Route on a MapView's overlays (drawn as nothing).
package com.sydedex.mapapi;

import android.content.Context;

public class RouteOverlay extends Overlay {
	private final Route route;

	public RouteOverlay(Context context, Route route) {
		this.route = route;
	}

	public Route getRoute() {
		return route;
	}

	// Nothing is drawn, so no route node is touched and the handler is never called.
	public void registerRouteMessage(RouteMessageHandler handler) {
	}

	public void addToMap(MapView view) {
		view.getOverlays().add(this);
	}

	public void removeFromMap(MapView view) {
		view.getOverlays().remove(this);
	}
}
