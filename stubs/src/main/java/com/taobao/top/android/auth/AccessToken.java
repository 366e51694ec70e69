// Stand-in for the Taobao TOP Android SDK: an OAuth access token with the callback's parameters.
package com.taobao.top.android.auth;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AccessToken {
	private final Map<String, String> additionalInformation = new HashMap<String, String>();
	private Long expiresIn;
	private RefreshToken refreshToken;
	private Date startDate;

	public Map<String, String> getAdditionalInformation() {
		return additionalInformation;
	}

	public Long getExpiresIn() {
		return expiresIn;
	}

	public void setExpiresIn(Long expiresIn) {
		this.expiresIn = expiresIn;
	}

	public RefreshToken getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(RefreshToken refreshToken) {
		this.refreshToken = refreshToken;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
}
