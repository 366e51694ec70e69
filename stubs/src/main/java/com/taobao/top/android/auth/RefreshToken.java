// Stand-in for the Taobao TOP Android SDK: the refresh part of a token, with its lifetime.
package com.taobao.top.android.auth;

public class RefreshToken {
	private final Long reExpiresIn;

	public RefreshToken(Long reExpiresIn) {
		this.reExpiresIn = reExpiresIn;
	}

	public Long getReExpiresIn() {
		return reExpiresIn;
	}
}
