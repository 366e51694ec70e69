/*
 * Lays all adapter items out in one row once, then scrolls by shifting them. mOffset is the scroll
 * distance in px, clamped to the content width, and positionChildren places every child at
 * -mOffset plus the widths before it. Drags come from the GestureDetector fed in
 * dispatchTouchEvent, and taps become item clicks. A data change or a new adapter drops all
 * children so the next layout rebuilds them. Views are never recycled, so every item exists at
 * once.
 */
package com.torveto.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

//横向排列、可拖动的列表（商品条）
public class HorizontialListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	private int mOffset;
	private final GestureDetector mGesture;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Dropping all children makes the next onLayout rebuild them. mOffset is kept and
			// re-clamped, so the strip stays near where it was.
			removeAllViewsInLayout();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontialListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down lets the later scroll and tap events of the gesture reach
				// this detector.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Stops a parent, such as a vertical ScrollView, from taking over the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
				// distanceX is positive as the finger moves left, which raises mOffset and shifts
				// the items left.
				mOffset += (int) distanceX;
				positionChildren();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				Rect r = new Rect();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					child.getHitRect(r);
					if (r.contains((int) e.getX(), (int) e.getY())) {
						// i is also the adapter position, since children are added in adapter
						// order and never recycled.
						performItemClick(child, i, mAdapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mObserver);
		// A new adapter starts scrolled to its first item.
		mOffset = 0;
		removeAllViewsInLayout();
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		// There is no selection: this returns null, and setSelection ignores its position.
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter != null && getChildCount() == 0) {
			// All items are made once, left to right; dragging only moves them.
			for (int i = 0; i < mAdapter.getCount(); i++) {
				View child = mAdapter.getView(i, null, this);
				LayoutParams lp = child.getLayoutParams();
				if (lp == null)
					lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				addViewInLayout(child, -1, lp, true);
			}
		}
		int h = bottom - top;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getLayoutParams().width;
			// A positive declared width is used exactly, e.g. 120 gives 120 px. WRAP_CONTENT,
			// MATCH_PARENT or 0 let the child choose its width, and height is capped at the
			// strip's.
			child.measure(w > 0 ? MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
		}
		positionChildren();
	}

	private void positionChildren() {
		int total = 0;
		for (int i = 0; i < getChildCount(); i++)
			total += getChildAt(i).getMeasuredWidth();
		// Clamps to 0..total - width: 1000 px of items in a 400 px strip allow 0 to 600. When the
		// items are narrower than the strip, the bound goes negative and max yields 0.
		mOffset = Math.max(0, Math.min(mOffset, total - getWidth()));
		int x = -mOffset;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		invalidate();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		// super runs first so children get the touch. The detector is called before || so it sees
		// every event, even one a child handled.
		return mGesture.onTouchEvent(ev) || handled;
	}
}
