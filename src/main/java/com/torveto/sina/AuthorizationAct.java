package com.torveto.sina;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The Sina login page. There is no Weibo service to show, so the OAuth answer comes in this
 * activity's intent as the extras the redirect carries: access_token, expires_in, remind_in, uid.
 * With a token it is kept and the page finishes with result 1 (what AuthorizeActivity waits for);
 * without one it finishes RESULT_CANCELED.
 */
public class AuthorizationAct extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String token = intent.getStringExtra("access_token");
		if (token != null && token.length() > 0) {
			AuthoSharePreference.putToken(this, token);
			AuthoSharePreference.putExpires(this, intent.getStringExtra("expires_in"));
			AuthoSharePreference.putRemind(this, intent.getStringExtra("remind_in"));
			AuthoSharePreference.putUid(this, intent.getStringExtra("uid"));
			setResult(RESULT_FIRST_USER, new Intent());
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
