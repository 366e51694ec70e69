// Stand-in for the Tencent (QQ) open SDK: the openid result of TencentOpenAPI.openid.
package com.tencent.tauth.bean;

public class OpenId {
	private final String openId;

	public OpenId(String openId) {
		this.openId = openId;
	}

	public String getOpenId() {
		return openId;
	}
}
