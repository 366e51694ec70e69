// Stand-in for the Tencent (QQ) open SDK: QQ sign-in. There is no QQ service here, so logIn signs in
// the stand-in's one account at once and answers as the app's receivers wait for: the broadcast
// "com.tencent.auth.BROWSER" with String extras "access_token" (the account's token for this app id)
// and "expires_in" (its lifetime in seconds), sent from the main thread after the caller's code has run.
package com.tencent.tauth;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class TencentOpenAPI2 {
	private static final String ACCOUNT = "qquser";
	private static final String LIFETIME = "7776000"; // 90 days

	public static void logIn(final Context context, String openId, String scope, String appId, String target,
			String callback, String a, String b) {
		final Intent answer = new Intent("com.tencent.auth.BROWSER").putExtra("access_token", ACCOUNT + "-" + appId)
				.putExtra("expires_in", LIFETIME);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				context.sendBroadcast(answer);
			}
		});
	}
}
