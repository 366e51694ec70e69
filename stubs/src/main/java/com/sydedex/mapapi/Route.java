// Stands in for the map SDK's Route. No routing service is asked: a route is the straight line
// from start to end in the asked travel mode.
package com.sydedex.mapapi;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Route {
	public static class FromAndTo {
		final GeoPoint from, to;

		public FromAndTo(GeoPoint from, GeoPoint to) {
			this.from = from;
			this.to = to;
		}
	}

	public final GeoPoint start, end;
	// mode: 10 drive, 0 bus, 23 walk
	public final int mode;

	private Route(GeoPoint start, GeoPoint end, int mode) {
		this.start = start;
		this.end = end;
		this.mode = mode;
	}

	public static List<Route> calculateRoute(Context context, FromAndTo fromAndTo, int mode) throws IOException {
		List<Route> routes = new ArrayList<Route>();
		routes.add(new Route(fromAndTo.from, fromAndTo.to, mode));
		return routes;
	}
}
