package com.torveto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

//弹出菜单中的按钮，由ComposerButtonAnimation和Pop_Animations显示或隐藏
public class InOutImageButton extends ImageButton {

	public InOutImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
