/*
 * Builds the slide-and-fade used on each InOutImageButton of a composer menu. The in set starts
 * the button its bottom margin lower and fully transparent, then brings it to its place. The out
 * set does the reverse. startAnimations runs one 300 ms instance per matching child and sets the
 * final visibility right after starting it.
 */
package com.torveto.animations;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;

import com.torveto.widget.InOutImageButton;

//弹出菜单按钮的进入/退出动画：从菜单按钮处（容器底边）移到各自位置，或反向移回
public class ComposerButtonAnimation extends InOutAnimation {

	public ComposerButtonAnimation(Direction direction, long duration, View view) {
		super(direction, duration, new View[] { view });
	}

	public static void startAnimations(ViewGroup composerButtonsWrapper, Direction direction) {
		// Only InOutImageButton children are animated; any other child of the wrapper keeps its
		// state.
		for (int i = 0; i < composerButtonsWrapper.getChildCount(); i++) {
			View child = composerButtonsWrapper.getChildAt(i);
			if (child instanceof InOutImageButton) {
				child.startAnimation(new ComposerButtonAnimation(direction, 300, child));
				child.setVisibility(direction == Direction.IN ? View.VISIBLE : View.GONE);
			}
		}
	}

	//distance from the button to the bottom edge of the wrapper, where the menu button is
	private static float bottomMargin(View view) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// Example: a bottomMargin of 120 px makes the in slide start 120 px below the button's
		// place. Params without margins give 0, so the button only fades.
		return lp instanceof ViewGroup.MarginLayoutParams ? ((ViewGroup.MarginLayoutParams) lp).bottomMargin : 0;
	}

	@Override
	protected void addInAnimation(View[] views) {
		addAnimation(new TranslateAnimation(0, 0, bottomMargin(views[0]), 0));
		addAnimation(new AlphaAnimation(0f, 1f));
	}

	@Override
	protected void addOutAnimation(View[] views) {
		addAnimation(new TranslateAnimation(0, 0, 0, bottomMargin(views[0])));
		addAnimation(new AlphaAnimation(1f, 0f));
	}
}
