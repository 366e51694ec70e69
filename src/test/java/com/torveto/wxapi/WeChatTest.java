/*
 * Checks, under Robolectric, WXEntryActivity's two routes and AppRegister's broadcast. An intent
 * carrying an error code is treated as WeChat's reply: a success toast is shown, then the activity
 * finishes. One without an error code is treated as WeChat's request: welcome is started, then the
 * activity finishes. A refresh broadcast leaves AppRegister.api able to send.
 */
package com.torveto.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.torveto.R;
import com.torveto.main.welcome;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void weChatCallbacksAndRegistration() {
		// WeChat answers a share: success toast, screen closes
		Intent resp = new Intent(app, WXEntryActivity.class).putExtra(BaseReq.KEY_TYPE, 1).putExtra(BaseResp.KEY_ERRCODE, BaseResp.ErrCode.ERR_OK);
		WXEntryActivity answered = Robolectric.buildActivity(WXEntryActivity.class, resp).create().get();
		assertEquals(app.getString(R.string.errcode_success), ShadowToast.getTextOfLatestToast());
		assertTrue(answered.isFinishing());
		// WeChat asks the app: welcome opens
		Intent req = new Intent(app, WXEntryActivity.class).putExtra(BaseReq.KEY_TYPE, 1);
		WXEntryActivity asked = Robolectric.buildActivity(WXEntryActivity.class, req).create().get();
		// getNextStartedActivity takes the oldest intent this activity started, so the first
		// startActivity call must be the one that opens welcome.
		assertEquals(welcome.class.getName(), shadowOf(asked).getNextStartedActivity().getComponent().getClassName());
		assertTrue(asked.isFinishing());
		// WeChat's refresh broadcast registers the app
		app.sendBroadcast(new Intent("wechat.REFRESH_APP"));
		// Robolectric queues the broadcast on the main looper, so it reaches the receiver only
		// once the looper is idled, which must happen before api is read.
		ShadowLooper.idleMainLooper();
		assertTrue(AppRegister.api.sendReq(new BaseReq()));
	}
}
