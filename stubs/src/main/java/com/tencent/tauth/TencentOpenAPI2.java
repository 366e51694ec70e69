// Stand-in for the Tencent (QQ) open SDK: QQ sign-in. The real SDK shows QQ's sign-in page and
// then broadcasts the result. Here no one is signed in: logIn only keeps what it was asked, and a
// test plays QQ's answer by sending the broadcast action "com.tencent.auth.BROWSER" with String
// extras "access_token" and "expires_in" (seconds), or "error" and "error_description".
package com.tencent.tauth;

import android.content.Context;

public class TencentOpenAPI2 {
	public static String lastScope;
	public static String lastCallback;

	public static void logIn(Context context, String openId, String scope, String appId, String target,
			String callback, String a, String b) {
		lastScope = scope;
		lastCallback = callback;
	}
}
