package com.sydedex.mapapi;

import android.graphics.PointF;
import android.util.FloatMath;
import android.view.MotionEvent;

import java.lang.reflect.InvocationTargetException;

/**
 * Turns touch events into drag and scale callbacks; returns true if any callback returned true.
 */
final class aj extends MultiTouchGestureDetector
{
	private float k, l, m, n;

	@Override
	public final boolean onTouchEvent(MotionEvent event)
	{

		boolean out = false;
		UpdateEventPre(event);
		if (MultiTouchGestureDetector.m)
		{
			switch (event.getAction() & 0x000000ff)
			{
			case 0: // ACTION_DOWN:
				k = event.getX(); // down point x
				l = event.getY(); // down point y
				d.set(c_2);
				e.set(k, l);
				b = 1;
				break;
			case 5: // ACTION_POINTER_DOWN
				h = b(event);
				// A second pointer within 10 px of the first is ignored, which keeps the later
				// ratio's divisor above 10.
				if (h > 10F)
				{
					c_2.reset();
					d.reset();
					d.set(c_2);
					a(f, event);
					b = 2;
					j = true;
					out |= a.startScale(e);
					// Midpoint saved so later pans are measured from it.
					m = f.x;
					n = f.y;
				}
				break;
			case 6: // ACTION_POINTER_UP:
				if (j)
				{
					j = false;
					out |= a.endScale(i, f);
					b = 0;
				}
				break;
			case 1: // ACTION_UP
				j = false;
				b = 0;
				break;
			case 2: // ACTION_MOVE
				if (b == 1)
				{
					float mx = event.getX();
					float my = event.getY(); // move point xy
					c_2.set(d);
					c_2.postTranslate(event.getX() - e.x, event.getY() - e.y);
					// k and l hold the previous move point, so onDrag gets the step since the last
					// event, then the matrix offset from the down point.
					out |= a.onDrag((float) (mx - k), (float) (my - l));
					k = mx;
					l = my;
					out |= a.onDrag(c_2);
				}
				else if (b == 2)
				{
					float nd = b(event);
					if (nd > 10F)
					{
						c_2.set(d);
						// Current spread over starting spread, e.g. 100 px shrinking to 40 px
						// gives 0.4, which is raised to 0.5.
						i = nd / h;
						// Out of range, the pinch also pans by the midpoint's movement since the
						// last such pan.
						if (i < 0.5F)
						{
							i = 0.5F;
							a(g, event);
							out |= a.onDrag((float) ((g.x - m)),
									(float) ((g.y - n)));
							m = g.x;
							n = g.y;
						}
						else if (i > 2F)
						{
							i = 2F;
							a(g, event);
							out |= a.onDrag((float) ((g.x - m)),
									(float) ((g.y - n)));
							m = g.x;
							n = g.y;
						}
						c_2.postScale(i, i, f.x, f.y);
						out |= a.onScale(i);
						out |= a.onScale(c_2);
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
	private static float b(MotionEvent event)
	{
		float x = 0f, y = 0f;
		try
		{
			// A failed reflective call leaves that axis at zero.
			x = (Float) MultiTouchGestureDetector.k.invoke(event, 0)
					- (Float) MultiTouchGestureDetector.k.invoke(event, 1);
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
			y = (Float) MultiTouchGestureDetector.l.invoke(event, 0)
					- (Float) MultiTouchGestureDetector.l.invoke(event, 1);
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
		return FloatMath.sqrt(x * x + y * y);
	}

	// midpoint of the first two pointers
	private static void a(PointF pointf, MotionEvent event)
	{
		float x = 0f, y = 0f;
		try
		{
			x = (Float) MultiTouchGestureDetector.k.invoke(event, 0)
					+ (Float) MultiTouchGestureDetector.k.invoke(event, 1);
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
			y = (Float) MultiTouchGestureDetector.l.invoke(event, 0)
					+ (Float) MultiTouchGestureDetector.l.invoke(event, 1);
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
		pointf.set((float) x / 2f, (float) y / 2f);
	}
}
