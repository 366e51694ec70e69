/*
 * Makes a button appear by scaling it from 0 to full size around its centre while it fades in.
 * Both parts share the one duration and, through super(true), one interpolator.
 */
package com.torveto.animations;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

//弹出菜单按钮：放大出现
public class ComposerButtonGrowAnimationIn extends AnimationSet {

	public ComposerButtonGrowAnimationIn(int duration) {
		super(true);
		addAnimation(new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f));
		addAnimation(new AlphaAnimation(0f, 1f));
		setDuration(duration);
	}
}
