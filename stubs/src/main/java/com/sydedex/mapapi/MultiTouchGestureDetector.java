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

	// MotionEvent.getX(int) and getY(int); multiTouchSupported tells whether they exist.
	static Method getPointerX, getPointerY;
	static boolean multiTouchSupported;

	static {
		try {
			getPointerX = MotionEvent.class.getMethod("getX", int.class);
			getPointerY = MotionEvent.class.getMethod("getY", int.class);
			multiTouchSupported = true;
		} catch (NoSuchMethodException e) {
		}
	}

	Listener listener;
	// 0 none, 1 drag, 2 pinch
	int mode;
	Matrix matrix = new Matrix(), savedMatrix = new Matrix();
	PointF downPoint = new PointF(), pinchMid = new PointF(), currentMid = new PointF();
	// startSpread: spread at pinch start, ratio: current spread over it
	float startSpread, ratio = 1f;
	boolean pinching;

	// Called before each event is handled; this stand-in keeps nothing from it.
	void UpdateEventPre(MotionEvent event) {
	}

	public abstract boolean onTouchEvent(MotionEvent event);
}
