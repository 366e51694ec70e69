/*
 * Each accessor opens the "global" preferences file by name. Setters use apply, which updates
 * memory at once and writes to disk in the background, so a read right after a set sees the new
 * value. Numeric and flag values default to 0 and false. Several values, such as password, email
 * and username, are only ever written here, never read.
 */
package com.torveto.util;

import android.app.Application;
import android.content.SharedPreferences;

/**
 * The application object. It holds the session and user values the screens and services share,
 * kept in SharedPreferences so they last across runs (welcome reuses a stored phone id). String
 * getters give "" when nothing is stored.
 */
public class Global extends Application {

	private static final String PREFS = "global";

	private SharedPreferences prefs() {
		return getSharedPreferences(PREFS, MODE_PRIVATE);
	}

	private String get(String key) {
		return prefs().getString(key, "");
	}

	private void put(String key, String value) {
		prefs().edit().putString(key, value).apply();
	}

	public String getPhoneId() {
		return get("phoneid");
	}

	public void setPhoneId(String phoneId) {
		put("phoneid", phoneId);
	}

	public String getSubWeb() {
		return get("subweb");
	}

	public void setSubWeb(String subWeb) {
		put("subweb", subWeb);
	}

	public String getCityId() {
		return get("cityid");
	}

	public void setCityId(String cityId) {
		put("cityid", cityId);
	}

	public String getImei() {
		return get("imei");
	}

	public void setImei(String imei) {
		put("imei", imei);
	}

	public String getMobileToken() {
		return get("mobiletoken");
	}

	public void setMobileToken(String mobileToken) {
		put("mobiletoken", mobileToken);
	}

	public long getTaobaouserid() {
		// 0 when nothing is stored, the long counterpart of the "" default.
		return prefs().getLong("taobaouserid", 0L);
	}

	public void setTaobaouserid(long taobaouserid) {
		prefs().edit().putLong("taobaouserid", taobaouserid).apply();
	}

	public String getTaobaousernick() {
		return get("taobaousernick");
	}

	public void setTaobaousernick(String taobaousernick) {
		put("taobaousernick", taobaousernick);
	}

	/**
	 * These keys live in the "global" file, apart from the same-named keys AuthoSharePreference
	 * keeps in sina_oauth, so the two never overwrite each other.
	 */
	public String getAccess_token() {
		return get("access_token");
	}

	public void setAccess_token(String access_token) {
		put("access_token", access_token);
	}

	public String getExpires_in() {
		return get("expires_in");
	}

	public void setExpires_in(String expires_in) {
		put("expires_in", expires_in);
	}

	public String getQq_mOpenId() {
		// The value is stored under qq_openid, not under a key matching the method's name.
		return get("qq_openid");
	}

	public void setQq_mOpenId(String qq_mOpenId) {
		put("qq_openid", qq_mOpenId);
	}

	public String getSinaUserName() {
		return get("sinausername");
	}

	/**
	 * Authorize writes the Weibo screen name here once the profile row is stored.
	 */
	public void setSinaUserName(String sinaUserName) {
		put("sinausername", sinaUserName);
	}

	public String getPhoneUserId() {
		return get("phoneuserid");
	}

	public void setPhoneUserId(String phoneUserId) {
		put("phoneuserid", phoneUserId);
	}

	public void setPassword(String password) {
		put("password", password);
	}

	public void setEmail(String email) {
		put("email", email);
	}

	public void setGetder(String getder) {
		put("getder", getder);
	}

	public void setImageurl(String imageurl) {
		put("imageurl", imageurl);
	}

	public void setUsername(String username) {
		put("username", username);
	}

	public boolean isWasShowAddshopsRemind() {
		// false until setWasShowAddshopsRemind(true) has been called.
		return prefs().getBoolean("wasshowaddshopsremind", false);
	}

	public void setWasShowAddshopsRemind(boolean wasShow) {
		prefs().edit().putBoolean("wasshowaddshopsremind", wasShow).apply();
	}
}
