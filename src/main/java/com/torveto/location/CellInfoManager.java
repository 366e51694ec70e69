/*
 * Keeps nothing: the constructor ignores its Context.
 */
package com.torveto.location;

import android.content.Context;

/** The phone's cell side of the network position; myService itself listens for serving-cell changes. */
public class CellInfoManager {

	public CellInfoManager(Context context) {
	}
}
