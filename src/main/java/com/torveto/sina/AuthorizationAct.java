/*
 * The whole flow runs in onCreate with no layout: sign in, store, set the result and finish. The
 * page closes as soon as signIn returns.
 */
package com.torveto.sina;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weibo.net.Weibo;

/**
 * The Sina login page. Weibo signs its account in and answers with the token, its lifetimes and the
 * uid, which are kept; the page finishes with result 1 and an Intent (what AuthorizeActivity waits for),
 * also when the sign-in is refused, so that AuthorizeActivity finds no token and says the login failed.
 */
public class AuthorizationAct extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Weibo.SignIn answer = Weibo.getInstance().signIn();
		// With a null answer nothing is written, and the page still finishes with the same result.
		if (answer != null) {
			AuthoSharePreference.putToken(this, answer.token);
			AuthoSharePreference.putExpires(this, answer.expiresIn);
			AuthoSharePreference.putRemind(this, answer.remindIn);
			AuthoSharePreference.putUid(this, answer.uid);
		}
		setResult(RESULT_FIRST_USER, new Intent());
		finish();
	}
}
