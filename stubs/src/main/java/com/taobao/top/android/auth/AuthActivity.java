// Stand-in for the Taobao TOP Android SDK: the base of a screen that authorises with Taobao. The
// screen itself opens the OAuth page and handles its callback; the base only asks for its client
// and listener.
package com.taobao.top.android.auth;

import android.app.Activity;

import com.taobao.top.android.TopAndroidClient;

public abstract class AuthActivity extends Activity {
	protected abstract TopAndroidClient getTopAndroidClient();

	protected abstract AuthorizeListener getAuthorizeListener();
}
