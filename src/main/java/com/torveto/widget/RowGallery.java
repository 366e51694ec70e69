/*
 * Gallery subclass whose one override, onDown, passes the event straight to Gallery.
 */
package com.torveto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class RowGallery extends Gallery {


	public RowGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onDown(MotionEvent  e) {
		return super.onDown(e);
	}

	

}
