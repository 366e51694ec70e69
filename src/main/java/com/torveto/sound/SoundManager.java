/*
 * playSound ignores its index entirely, so no number, however out of range, can make it fail.
 */
package com.torveto.sound;

/**
 * Short sound effects by number (callers use 5 for "waiting" and 6 for "failed"). The app ships
 * no sound files and loads none, so there is no sound for any number and playSound plays nothing.
 */
public class SoundManager {

	public void playSound(int index) {
	}
}
