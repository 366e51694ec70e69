// Stands in for the map SDK's RouteMessageHandler: callbacks for touches on a route's nodes.
package com.sydedex.mapapi;

public interface RouteMessageHandler {
	boolean onRouteEvent(MapView mapView, RouteOverlay overlay, int index, int type);

	void onDrag(MapView mapView, RouteOverlay overlay, int index, GeoPoint point);

	void onDragBegin(MapView mapView, RouteOverlay overlay, int index, GeoPoint point);

	void onDragEnd(MapView mapView, RouteOverlay overlay, int index, GeoPoint point);
}
