/*
 * Turns touch events into drag and pinch-scale callbacks on the listener, keeping the gesture in
 * the mode field: 1 after one finger goes down, 2 once a second finger lands more than 10 units
 * from the first, and 0 after release. Drags rebuild matrix from savedMatrix plus the offset from
 * downPoint. Pinches rebuild it scaled about pinchMid. The second finger's coordinates come from
 * the base class's reflected getPointerX and getPointerY methods.
 */
package com.sydedex.mapapi;

import android.graphics.PointF;
import android.util.FloatMath;
import android.view.MotionEvent;

import java.lang.reflect.InvocationTargetException;

final class aj extends MultiTouchGestureDetector
{
	/**
	 * lastX and lastY hold the previous single-finger point; lastMidX and lastMidY hold the
	 * previous pinch midpoint reported as a drag.
	 */
	private float lastX, lastY, lastMidX, lastMidY;

	@Override
	public final boolean onTouchEvent(MotionEvent event)
	{

		// Each listener result is ORed in, so the method returns true if any callback returned
		// true.
		boolean out = false;
		// Runs before the multi-touch check, so every event reaches it.
		UpdateEventPre(event);
		// Without multi-touch support no case runs and the method returns false.
		if (MultiTouchGestureDetector.multiTouchSupported)
		{
			switch (event.getAction() & MotionEvent.ACTION_MASK)
			{
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX(); // down point x
				lastY = event.getY(); // down point y
				// Snapshot of the current matrix; each move rebuilds from it, so offsets do not
				// compound.
				savedMatrix.set(matrix);
				downPoint.set(lastX, lastY);
				mode = 1;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				startSpread = spacing(event);
				// A second finger within 10 units of the first starts no pinch, so mode stays 1
				// and dragging goes on.
				if (startSpread > 10F)
				{
					// Both matrices start from identity, so the scale does not carry over any
					// earlier drag translation.
					matrix.reset();
					savedMatrix.reset();
					savedMatrix.set(matrix);
					midPoint(pinchMid, event);
					mode = 2;
					pinching = true;
					// startScale receives the first finger's down point, not the pinch midpoint.
					out |= listener.startScale(downPoint);
					lastMidX = pinchMid.x;
					lastMidY = pinchMid.y;
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// endScale gets the last clamped ratio; with mode 0, later moves are ignored until
				// a new ACTION_DOWN.
				if (pinching)
				{
					pinching = false;
					out |= listener.endScale(ratio, pinchMid);
					mode = 0;
				}
				break;
			case MotionEvent.ACTION_UP:
				pinching = false;
				mode = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == 1)
				{
					float mx = event.getX();
					float my = event.getY(); // move point xy
					matrix.set(savedMatrix);
					matrix.postTranslate(event.getX() - downPoint.x, event.getY() - downPoint.y);
					// lastX and lastY hold the previous move point, so onDrag gets the step since the last
					// event, then the matrix offset from the down point.
					out |= listener.onDrag(mx - lastX, my - lastY);
					lastX = mx;
					lastY = my;
					out |= listener.onDrag(matrix);
				}
				else if (mode == 2)
				{
					float spread = spacing(event);
					// At 10 units or less the move is skipped, and matrix and ratio keep their
					// last values.
					if (spread > 10F)
					{
						matrix.set(savedMatrix);
						// For example, startSpread 100 and spread 250 give 2.5, which is clamped
						// to 2 below.
						ratio = spread / startSpread;
						// Midpoint motion is reported as a drag only when the ratio is clamped,
						// and lastMidX and lastMidY update only then. The delta therefore covers
						// every move since the last clamped one.
						if (ratio < 0.5F)
						{
							ratio = 0.5F;
							midPoint(currentMid, event);
							out |= listener.onDrag(currentMid.x - lastMidX,
									currentMid.y - lastMidY);
							lastMidX = currentMid.x;
							lastMidY = currentMid.y;
						}
						else if (ratio > 2F)
						{
							ratio = 2F;
							midPoint(currentMid, event);
							out |= listener.onDrag(currentMid.x - lastMidX,
									currentMid.y - lastMidY);
							lastMidX = currentMid.x;
							lastMidY = currentMid.y;
						}
						// Scales about pinchMid, which is fixed at pointer-down, not about the
						// current midpoint.
						matrix.postScale(ratio, ratio, pinchMid.x, pinchMid.y);
						out |= listener.onScale(ratio);
						out |= listener.onScale(matrix);
					}
				}
				break;
			default:
				break;
			}
		}
		return out;
	}

	// distance between the first two pointers
	private static float spacing(MotionEvent event)
	{
		// If a reflective call throws, the trace is printed and that axis stays 0, so the distance
		// uses only the other axis.
		float x = 0f, y = 0f;
		try
		{
			x = (Float) MultiTouchGestureDetector.getPointerX.invoke(event, 0)
					- (Float) MultiTouchGestureDetector.getPointerX.invoke(event, 1);
		}
		catch (IllegalArgumentException e1)
		{
			e1.printStackTrace();
		}
		catch (IllegalAccessException e1)
		{
			e1.printStackTrace();
		}
		catch (InvocationTargetException e1)
		{
			e1.printStackTrace();
		}
		try
		{
			y = (Float) MultiTouchGestureDetector.getPointerY.invoke(event, 0)
					- (Float) MultiTouchGestureDetector.getPointerY.invoke(event, 1);
		}
		catch (IllegalArgumentException e1)
		{
			e1.printStackTrace();
		}
		catch (IllegalAccessException e1)
		{
			e1.printStackTrace();
		}
		catch (InvocationTargetException e1)
		{
			e1.printStackTrace();
		}
		// For example, pointers at (0,0) and (30,40) give x=-30, y=-40 and a spacing of 50.
		return FloatMath.sqrt(x * x + y * y);
	}

	// midpoint of the first two pointers
	private static void midPoint(PointF pointf, MotionEvent event)
	{
		// An axis whose reflective call throws stays 0, so the midpoint on that axis becomes 0.
		float x = 0f, y = 0f;
		try
		{
			x = (Float) MultiTouchGestureDetector.getPointerX.invoke(event, 0)
					+ (Float) MultiTouchGestureDetector.getPointerX.invoke(event, 1);
		}
		catch (IllegalArgumentException e1)
		{
			e1.printStackTrace();
		}
		catch (IllegalAccessException e1)
		{
			e1.printStackTrace();
		}
		catch (InvocationTargetException e1)
		{
			e1.printStackTrace();
		}
		try
		{
			y = (Float) MultiTouchGestureDetector.getPointerY.invoke(event, 0)
					+ (Float) MultiTouchGestureDetector.getPointerY.invoke(event, 1);
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
		pointf.set(x / 2f, y / 2f);
	}
}
