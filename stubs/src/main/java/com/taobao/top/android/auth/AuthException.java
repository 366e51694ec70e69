// Stand-in for the Taobao TOP Android SDK: a failure while authorising.
package com.taobao.top.android.auth;

public class AuthException extends Exception {
	public AuthException(Throwable cause) {
		super(cause);
	}
}
