// Stands in for the map SDK's MultiTouchGestureDetector: the state and listener that the app's
// own aj reads and writes while it turns touches into drag and pinch callbacks.
package com.sydedex.mapapi;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;

import java.lang.reflect.Method;

abstract class MultiTouchGestureDetector {
	interface Listener {
		boolean onDrag(float dx, float dy);

		boolean onDrag(Matrix m);

		boolean startScale(PointF p);

		boolean onScale(float ratio);

		boolean onScale(Matrix m);

		boolean endScale(float ratio, PointF p);
	}

	// MotionEvent.getX(int) and getY(int); m tells whether they exist (multitouch).
	static Method k, l;
	static boolean m;

	static {
		try {
			k = MotionEvent.class.getMethod("getX", int.class);
			l = MotionEvent.class.getMethod("getY", int.class);
			m = true;
		} catch (NoSuchMethodException e) {
		}
	}

	Listener a;
	// 0 none, 1 drag, 2 pinch
	int b;
	Matrix c_2 = new Matrix(), d = new Matrix();
	// e: down point, f: pinch midpoint, g: current midpoint
	PointF e = new PointF(), f = new PointF(), g = new PointF();
	// h: spread at pinch start, i: spread ratio
	float h, i = 1f;
	boolean j;

	// Called before each event is handled; this stand-in keeps nothing from it.
	void UpdateEventPre(MotionEvent event) {
	}

	public abstract boolean onTouchEvent(MotionEvent event);
}
