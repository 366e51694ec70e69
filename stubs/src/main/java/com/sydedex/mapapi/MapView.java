// Stands in for the map SDK's MapView. The renderer is not rebuilt: the view shows a plain
// background; it keeps a center and a zoom level, and its touches go through the app's gesture
// detector (aj), whose drags move the center and whose pinches change the zoom.
package com.sydedex.mapapi;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 12;
	private int scaleStartZoom;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final MultiTouchGestureDetector detector = new aj();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
		detector.listener = new MultiTouchGestureDetector.Listener() {
			public boolean onDrag(float dx, float dy) {
				// Web Mercator: the world is 256 * 2^zoom px wide; the map follows the finger.
				double degPerPx = 360.0 / (256 * Math.pow(2, zoom));
				double lat = center.getLatitudeE6() / 1E6, lon = center.getLongitudeE6() / 1E6;
				lat += dy * degPerPx * Math.cos(Math.toRadians(lat));
				lon -= dx * degPerPx;
				center = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
				return true;
			}

			public boolean onDrag(Matrix m) {
				return false;
			}

			public boolean startScale(PointF p) {
				scaleStartZoom = zoom;
				return true;
			}

			public boolean onScale(float ratio) {
				// Each doubling of the finger spread is one zoom level.
				zoom = scaleStartZoom + Math.round((float) (Math.log(ratio) / Math.log(2)));
				return true;
			}

			public boolean onScale(Matrix m) {
				return false;
			}

			public boolean endScale(float ratio, PointF p) {
				return true;
			}
		};
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		detector.onTouchEvent(event);
		return true;
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}
}
