// Stand-in for the Taobao TOP Android SDK: the client of one app key, holding the access tokens
// added to it, by Taobao user id, in memory. There is no TOP server here.
package com.taobao.top.android;

import com.taobao.top.android.auth.AccessToken;
import com.taobao.top.android.auth.AuthException;
import com.taobao.top.android.auth.AuthorizeListener;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TopAndroidClient {
	private static final Map<String, TopAndroidClient> clients = new HashMap<String, TopAndroidClient>();

	private final Map<Long, AccessToken> tokens = new HashMap<Long, AccessToken>();

	public static synchronized TopAndroidClient getAndroidClientByAppKey(String appKey) {
		TopAndroidClient client = clients.get(appKey);
		if (client == null) {
			client = new TopAndroidClient();
			clients.put(appKey, client);
		}
		return client;
	}

	public AccessToken getAccessToken(Long userId) {
		return tokens.get(userId);
	}

	// Keyed by the user id in the token: sub_taobao_user_id, else taobao_user_id.
	public void addAccessToken(AccessToken token) {
		String id = token.getAdditionalInformation().get("sub_taobao_user_id");
		if (id == null) {
			id = token.getAdditionalInformation().get("taobao_user_id");
		}
		tokens.put(Long.valueOf(id), token);
	}

	// The device clock, as there is no TOP server to ask the time of.
	public Date getTime() {
		return new Date();
	}

	// Without a TOP server no token can be refreshed: the listener is told so, and the stored
	// token stays as it is.
	public void refreshToken(Long userId, AuthorizeListener listener, boolean async) {
		listener.onAuthException(new AuthException(new UnsupportedOperationException("no TOP server to refresh the token")));
	}
}
