// Stand-in for the Taobao TOP Android SDK: the error an OAuth callback reports. The app's listeners
// read nothing of it, so it keeps nothing.
package com.taobao.top.android.auth;

public class AuthError {
	public void setError(String error) {
	}

	public void setErrorDescription(String errorDescription) {
	}
}
