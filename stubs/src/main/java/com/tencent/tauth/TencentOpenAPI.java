// Stand-in for the Tencent (QQ) open SDK: the openid of a QQ access token. There is no QQ server
// here, so the openid is made from the token itself (its MD5 in upper-case hex, 32 characters),
// the same for the same token, and handed to onSuccess at once.
package com.tencent.tauth;

import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.http.Callback;

import java.math.BigInteger;
import java.security.MessageDigest;

public class TencentOpenAPI {
	public static void openid(String accessToken, Callback callback) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(accessToken.getBytes("UTF-8"));
			callback.onSuccess(new OpenId(String.format("%032X", new BigInteger(1, md5))));
		} catch (Exception e) {
			callback.onFail(-1, e.toString());
		}
	}
}
