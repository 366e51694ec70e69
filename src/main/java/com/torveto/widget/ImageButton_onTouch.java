package com.torveto.widget;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

//按下时按钮变暗，松开时恢复
public class ImageButton_onTouch {

	public static void setButtonFocusChanged(ImageButton button) {
		button.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getActionMasked();
				if (action == MotionEvent.ACTION_DOWN) {
					v.setAlpha(0.5f);
				} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					v.setAlpha(1f);
				}
				// false, so the button still gets its own press and click handling
				return false;
			}
		});
	}
}
