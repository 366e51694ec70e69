/*
 * Every accessor opens the private sina_oauth preferences file again, and every value, the
 * lifetimes included, is kept as a string. AuthorizationAct writes all four values after sign-in;
 * Authorize reads the token and uid.
 */
package com.torveto.sina;

import android.content.Context;
import android.content.SharedPreferences;

/** The Sina Weibo token, its lifetimes and the user id, kept in SharedPreferences. "" when absent. */
public class AuthoSharePreference {
	private static final String FILE = "sina_oauth";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final String REMIND = "remind_in";
	private static final String UID = "uid";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	private static void put(Context context, String key, String value) {
		// commit writes to disk before returning, unlike Global's apply, so the value is stored
		// even if the process ends right after.
		prefs(context).edit().putString(key, value).commit();
	}

	public static String getToken(Context context) {
		// The "" default lets callers test for a missing token with an emptiness check instead of
		// a null check.
		return prefs(context).getString(TOKEN, "");
	}

	public static void putToken(Context context, String token) {
		put(context, TOKEN, token);
	}

	public static String getExpires(Context context) {
		return prefs(context).getString(EXPIRES, "");
	}

	public static void putExpires(Context context, String expires) {
		put(context, EXPIRES, expires);
	}

	public static String getRemind(Context context) {
		return prefs(context).getString(REMIND, "");
	}

	public static void putRemind(Context context, String remind) {
		put(context, REMIND, remind);
	}

	public static String getUid(Context context) {
		return prefs(context).getString(UID, "");
	}

	public static void putUid(Context context, String uid) {
		put(context, UID, uid);
	}
}
