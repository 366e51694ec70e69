/*
 * Moves every child of a menu wrapper between the menu button and its laid-out place, fading in or
 * out on the way, and gives a centre rotation for the menu button itself. initOffset must run
 * before any move, because offset stays 0 until then and the start point would be the wrapper's
 * very corner. Children are shown before the in animation starts and set GONE right after the out
 * one starts.
 */
package com.torveto.animations;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

//左下角弹出菜单的动画：按钮从左下角的菜单按钮处弹出或收回
public class Pop_Animations {

	//how far, in px, the menu button's centre lies in from the wrapper's bottom-left corner
	private static int offset;

	public static void initOffset(Context context) {
		// 36 dp in pixels, e.g. a density of 2.0 gives 72 px.
		offset = (int) (36 * context.getResources().getDisplayMetrics().density);
	}

	public static void startAnimationsIn(ViewGroup viewgroup, int durationMillis, boolean fillAfter) {
		for (int i = 0; i < viewgroup.getChildCount(); i++) {
			View child = viewgroup.getChildAt(i);
			child.setVisibility(View.VISIBLE);
			child.startAnimation(move(child, true, durationMillis, fillAfter));
		}
	}

	public static void startAnimationsOut(ViewGroup viewgroup, int durationMillis, boolean fillAfter) {
		for (int i = 0; i < viewgroup.getChildCount(); i++) {
			View child = viewgroup.getChildAt(i);
			child.startAnimation(move(child, false, durationMillis, fillAfter));
			child.setVisibility(View.GONE);
		}
	}

	//moves the child between the menu button and its own place in the layout
	private static Animation move(View child, boolean in, int durationMillis, boolean fillAfter) {
		float dx = 0, dy = 0;
		if (child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
			// dx and dy carry the child's centre to the menu button's centre. With offset 72,
			// leftMargin 200, width 80, bottomMargin 150 and height 80: dx = 72 - 200 - 40 = -168
			// (left) and dy = 150 + 40 - 72 = 118 (down).
			dx = offset - lp.leftMargin - lp.width / 2f;
			dy = lp.bottomMargin + lp.height / 2f - offset;
		}
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(in ? new TranslateAnimation(dx, 0, dy, 0) : new TranslateAnimation(0, dx, 0, dy));
		set.addAnimation(in ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f));
		set.setDuration(durationMillis);
		set.setFillAfter(fillAfter);
		return set;
	}

	public static Animation getRotateAnimation(float fromDegrees, float toDegrees, int durationMillis) {
		RotateAnimation rotate = new RotateAnimation(fromDegrees, toDegrees,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(durationMillis);
		// Because fillAfter is always true, the end angle stays after the rotation finishes.
		rotate.setFillAfter(true);
		return rotate;
	}
}
