package com.torveto.widget;

import android.widget.ImageButton;

//按下时按钮变暗，松开时恢复
public class CusstomButton {

	public static void setButtonFocusChanged(ImageButton button) {
		ImageButton_onTouch.setButtonFocusChanged(button);
	}
}
