// Stand-in for the Taobao TOP Android SDK: the error an OAuth callback reports.
package com.taobao.top.android.auth;

public class AuthError {
	private String error;
	private String errorDescription;

	public void setError(String error) {
		this.error = error;
	}

	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}
}
