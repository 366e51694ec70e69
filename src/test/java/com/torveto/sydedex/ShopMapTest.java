/*
 * Checks the sydedexMapview branch map under Robolectric: centring and the shop marker from the
 * intent extras, the my-location button, a route for each travel mode, and dragging and pinch
 * zoom. open() starts the activity with the extras ShopList sends and returns its MapView, which
 * each test then inspects through its overlays, centre and zoom level. Positions are compared as
 * "latE6,lonE6" strings built by at(). touch() builds multi-pointer MotionEvents that are
 * dispatched straight to the MapView, in the order a real gesture would deliver them.
 */
package com.torveto.sydedex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.sydedex.mapapi.GeoPoint;
import com.sydedex.mapapi.MapView;
import com.sydedex.mapapi.Overlay;
import com.sydedex.mapapi.RouteOverlay;
import com.torveto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Job 30: the branch on the map (sydedex.sydedexMapview), my location, routes, drag and pinch. */
@RunWith(RobolectricTestRunner.class)
public class ShopMapTest {
	/**
	 * Robolectric's application context, used both for the activity intent and for reaching the
	 * LocationManager shadow.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	private MapView open() {
		Intent i = new Intent(app, sydedexMapview.class).putExtra("title", "Riverside Digital Panyu")
				.putExtra("address", "12 Shiqiao Street").putExtra("lat", 22.938).putExtra("lon", 113.384); // as ShopList puts them
		sydedexMapview a = Robolectric.buildActivity(sydedexMapview.class, i).setup().get();
		// The title buttons are not held here; the tests reach them from the map through
		// getRootView.
		return a.findViewById(R.id.itemizedoverlayview);
	}

	private static String at(GeoPoint p) {
		// Coordinates in millionths of a degree: lat 22.938 and lon 113.384 give
		// "22938000,113384000".
		return p.getLatitudeE6() + "," + p.getLongitudeE6();
	}

	@Test
	public void markerMyLocationAndARoutePerMode() {
		Location me = new Location(LocationManager.NETWORK_PROVIDER);
		me.setLatitude(23.12);
		me.setLongitude(113.32);
		// The last known network fix is set before the activity is built, so the my-location
		// button and every route start read 23.12, 113.32.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, me);
		MapView map = open();
		assertEquals("22938000,113384000", at(map.getMapCenter()));
		// The map opens centred on the shop at zoom 18, which the pinch test counts up from.
		assertEquals(18, map.getZoomLevel());
		// The shop marker is expected at overlay index 1, with a single item that carries the
		// title extra and the shop's point.
		OverItemT marker = (OverItemT) map.getOverlays().get(1);
		assertEquals("Riverside Digital Panyu", marker.getItem(0).getTitle());
		assertEquals("22938000,113384000", at(marker.getItem(0).getPoint()));

		map.getRootView().findViewById(R.id.title_user_location).performClick();
		assertEquals("23120000,113320000", at(map.getMapCenter()));

		int[] modes = { 10, 0, 23 }; // drive, bus, walk
		// Each pass reopens the mode dialog and picks item which, so drive, bus and walk are tried
		// in turn against modes[which].
		for (int which = 0; which < 3; which++) {
			map.getRootView().findViewById(R.id.title_navigation).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
			List<Overlay> overlays = map.getOverlays();
			// The newest overlay is the last one, so it has to be the route just drawn for this
			// pass.
			RouteOverlay route = (RouteOverlay) overlays.get(overlays.size() - 1);
			assertEquals(modes[which], route.getRoute().mode);
			assertEquals("23120000,113320000", at(route.getRoute().start));
			assertEquals("22938000,113384000", at(route.getRoute().end));
		}
	}

	private static MotionEvent touch(int action, float... xy) {
		// xy holds x,y pairs, so 2n floats give n pointers, with ids 0 to n-1.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same instant; meta and button state, device, edge
		// flags, source and flags are 0, and both precisions are 1.
		return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void dragMovesAndPinchZooms() {
		MapView map = open();
		map.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		map.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 100));
		map.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150, 100));
		GeoPoint c = map.getMapCenter();
		// A purely horizontal 50 px drag must leave the latitude exactly as it was.
		assertEquals(22938000, c.getLatitudeE6());
		assertTrue(c.getLongitudeE6() < 113384000); // the map follows the finger east

		// The pointer index 1 moved into the action's pointer-index bits, to be ORed with
		// POINTER_DOWN or POINTER_UP for the second finger.
		int pointer2 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		map.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		map.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | pointer2, 100, 100, 105, 100)); // 5 px apart: no pinch
		// The fingers started only 5 px apart, so spreading them to 200 px starts no pinch and the
		// zoom stays at 18.
		map.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 300, 100));
		assertEquals(18, map.getZoomLevel());
		// A second finger 100 px from the first starts a pinch; moving to 200 px apart doubles the
		// spread and adds exactly one level, 18 to 19.
		map.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | pointer2, 100, 100, 200, 100));
		map.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 100, 250, 100)); // spread doubles
		map.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | pointer2, 50, 100, 250, 100));
		map.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 100));
		assertEquals(19, map.getZoomLevel());

		// A new pinch starting 50 px apart and spreading to 200 px is four times the spread, yet
		// only one level is added, 19 to 20, checked while both fingers are still down.
		map.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		map.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | pointer2, 100, 100, 150, 100));
		map.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 100, 250, 100)); // spread x4: held at twice
		assertEquals(20, map.getZoomLevel());
	}
}
