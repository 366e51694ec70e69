/*
 * Builds an animation set whose child animations come from a subclass hook chosen by direction,
 * then gives the whole set one duration.
 */
package com.torveto.animations;

import android.view.View;
import android.view.animation.AnimationSet;

//界面进入或退出动画的抽象类
public abstract class InOutAnimation extends AnimationSet {
	
	public Direction direction;

	public InOutAnimation(Direction direction,long duration,View[] views) {
		super(true);
		
		this.direction = direction;
		
		// These hooks run inside this constructor, before any subclass field initializers, so
		// implementations should rely only on the views argument.
		switch (this.direction) {
		case IN:
			addInAnimation(views);
			break;

		case OUT:			
			addOutAnimation(views);
			break;
		}
		
		setDuration(duration);
	}
	
	//进入动画
	protected abstract void addInAnimation(View[] views);

	//退出动画
	protected abstract void addOutAnimation(View[] views);

	//进入或退出动画
	public enum Direction
	{
		IN,//进入
		OUT,//退出
	}
}
