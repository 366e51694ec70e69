/*
 * Turns scroll offsets into listener events. It sends a direction call on every change, one
 * onAutoScroll 200 ms after the last change, and onTop, onBottom or onScroll only when the region
 * changes. getView must be called after the child is added, since every callback is skipped while
 * view is null.
 */
package com.torveto.waterfall;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

//瀑布流的滚动容器：到顶、到底、滚动中、滚动停止时通知
public class LazyScrollView extends ScrollView {

	private static final int TOP = 1, MIDDLE = 2, BOTTOM = 3;

	private View view;
	private OnScrollListener onScrollListener;
	/**
	 * Starting at TOP means resting at offset 0 never fires onTop; the first region event needs a
	 * move away.
	 */
	private int where = TOP;

	private final Runnable autoScroll = new Runnable() {
		public void run() {
			if (onScrollListener != null)
				onScrollListener.onAutoScroll();
		}
	};

	public LazyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	//takes the scrolled content, the one child of this ScrollView
	public void getView() {
		view = getChildAt(0);
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollListener == null || view == null)
			return;
		if (t > oldt)
			onScrollListener.onMoveDown();
		else if (t < oldt)
			onScrollListener.onMoveUp();
		// onAutoScroll once the scrolling has stopped for 200 ms
		removeCallbacks(autoScroll);
		postDelayed(autoScroll, 200);
		// onTop, onBottom and onScroll only when the position changes between top, middle and bottom
		int now = t <= 0 ? TOP : t + getHeight() >= view.getMeasuredHeight() ? BOTTOM : MIDDLE;
		if (now != where) {
			where = now;
			if (now == TOP)
				onScrollListener.onTop();
			else if (now == BOTTOM)
				onScrollListener.onBottom();
			else
				onScrollListener.onScroll();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Content shorter than the view never scrolls: a finished drag then counts as the bottom.
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && onScrollListener != null && view != null
				&& view.getMeasuredHeight() <= getHeight())
			onScrollListener.onBottom();
		return super.onTouchEvent(ev);
	}

	public interface OnScrollListener {
		void onBottom();

		void onTop();

		void onScroll();

		void onAutoScroll();

		void onMoveUp();

		void onMoveDown();
	}
}
