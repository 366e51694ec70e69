/*
 * Callback interface for three scroll states: scrolling, flinging and idle.
 */
package com.torveto.widget;

public interface HorizontalScrollListener {

	void startedScrolling();

    void startedFlinging();

	void startedIdle();
	
}
