// Stands in for the map SDK's Route. No routing service is asked: a route is the straight line
// from start to end, its length by the haversine formula, its time by a speed per travel mode.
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
	// mode: 10 drive, 0 bus, 23 walk; length in metres, time in seconds
	public final int mode, length, time;

	private Route(GeoPoint start, GeoPoint end, int mode) {
		this.start = start;
		this.end = end;
		this.mode = mode;
		double la1 = Math.toRadians(start.getLatitudeE6() / 1E6), la2 = Math.toRadians(end.getLatitudeE6() / 1E6);
		double dLon = Math.toRadians((end.getLongitudeE6() - start.getLongitudeE6()) / 1E6);
		double h = Math.pow(Math.sin((la2 - la1) / 2), 2)
				+ Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLon / 2), 2);
		length = (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
		double kmh = mode == 10 ? 40 : mode == 23 ? 5 : 20;
		time = (int) Math.round(length / (kmh / 3.6));
	}

	public static List<Route> calculateRoute(Context context, FromAndTo fromAndTo, int mode) throws IOException {
		List<Route> routes = new ArrayList<Route>();
		routes.add(new Route(fromAndTo.from, fromAndTo.to, mode));
		return routes;
	}
}
