/*
 * Casts its Context to Activity when downloading, so it must be built with an Activity or
 * DonwloadUpdateInfo throws ClassCastException.
 */
package com.torveto.update;

import android.app.Activity;
import android.content.Context;

import com.torveto.util.Utility;

/** Downloads the new version the update dialog offers and opens it for installing. */
public class UpdateManager {

	private final Context mContext;

	public UpdateManager(Context context) {
		mContext = context;
	}

	/** The download runs with a wait dialog (Utility.installUpdate); the user may skip it, so it is not forced. */
	public void DonwloadUpdateInfo(String url) {
		Utility.installUpdate((Activity) mContext, url, false);
	}
}
