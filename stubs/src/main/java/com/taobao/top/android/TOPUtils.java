// Stand-in for the Taobao TOP Android SDK: turns the parameters of an OAuth callback into a token.
package com.taobao.top.android;

import android.os.Bundle;

import com.taobao.top.android.auth.AccessToken;
import com.taobao.top.android.auth.RefreshToken;

public class TOPUtils {
	// Every parameter goes into the token's additional information; expires_in (seconds) becomes
	// its lifetime, and refresh_token with re_expires_in (seconds) its refresh token.
	public static AccessToken convertToAccessToken(Bundle values) {
		AccessToken token = new AccessToken();
		for (String key : values.keySet()) {
			token.getAdditionalInformation().put(key, values.getString(key));
		}
		token.setExpiresIn(toLong(values.getString("expires_in")));
		if (values.getString("refresh_token") != null) {
			token.setRefreshToken(new RefreshToken(toLong(values.getString("re_expires_in"))));
		}
		return token;
	}

	private static Long toLong(String s) {
		return s == null ? null : Long.valueOf(s);
	}
}
