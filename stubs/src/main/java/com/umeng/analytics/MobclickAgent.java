// Stand-in for the Umeng analytics SDK: the calls the app makes, logged and sent nowhere.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onError(Context context) {
	}

	/**
	 * The Umeng SDK records a session between onResume and onPause, but here both do nothing and
	 * log nothing.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEventBegin(Context context, String eventId, String label) {
		Log.d(TAG, "begin " + eventId + " " + label);
	}

	public static void onEventEnd(Context context, String eventId, String label) {
		Log.d(TAG, "end " + eventId + " " + label);
	}

	public static void onKVEventBegin(Context context, String eventId, Map<String, String> map, String flag) {
		Log.d(TAG, "begin " + eventId + " " + map + " " + flag);
	}

	public static void onKVEventEnd(Context context, String eventId, String flag) {
		Log.d(TAG, "end " + eventId + " " + flag);
	}
}
