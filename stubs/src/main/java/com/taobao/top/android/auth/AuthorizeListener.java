// Stand-in for the Taobao TOP Android SDK: told how an authorisation or refresh ended.
package com.taobao.top.android.auth;

public interface AuthorizeListener {
	void onComplete(AccessToken accessToken);

	void onError(AuthError error);

	void onAuthException(AuthException exception);
}
