package com.torveto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

//广告图片画廊
public class myGallery extends Gallery {

	public myGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
