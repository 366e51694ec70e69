/*
 * Makes a button burst away: it grows to three times its size around its centre while fading out,
 * with one shared duration and interpolator.
 */
package com.torveto.animations;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

//弹出菜单按钮：放大并淡出
public class ComposerButtonGrowAnimationOut extends AnimationSet {

	public ComposerButtonGrowAnimationOut(int duration) {
		super(true);
		addAnimation(new ScaleAnimation(1f, 3f, 1f, 3f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f));
		addAnimation(new AlphaAnimation(1f, 0f));
		setDuration(duration);
	}
}
