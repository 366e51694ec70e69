/*
 * Exercises the settings screen's links and its three logins. The tests keep an ActivityController
 * so they can pause and resume the screen, which is when it reads back tokens stored elsewhere.
 * Account state is read from the Global application object. The Sina and QQ logins and the
 * picture-cache clear run against the test server or local storage, while the Taobao test plays
 * the authorisation web page's part by hand.
 */
package com.torveto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.torveto.R;
import com.torveto.sina.AuthoSharePreference;
import com.torveto.sina.AuthorizeActivity;
import com.torveto.start.StartApp;
import com.torveto.util.Global;
import com.torveto.util.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Job 23: the settings tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	private Global global;

	@Before
	public void server() {
		StartApp.useServer();
		// The application object is the Global that holds the Taobao and QQ account values the
		// assertions read.
		global = (Global) RuntimeEnvironment.getApplication();
	}

	@Test
	public void aboutSinaAndClearCache() throws Exception {
		ActivityController<setting> c = Robolectric.buildActivity(setting.class).setup();
		setting s = c.get();
		s.findViewById(R.id.aboutusbtn).performClick();
		assertEquals(aboutUs.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		// a new user has no Sina token: the login button shows and opens the Sina login
		View sina = s.findViewById(R.id.sinasbtn);
		assertEquals(View.VISIBLE, sina.getVisibility());
		sina.performClick();
		Intent login = shadowOf(s).getNextStartedActivity();
		assertEquals(AuthorizeActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("islogin", false));
		assertFalse(login.getBooleanExtra("share", true));
		// back with a token, the logout button shows and forgets it
		AuthoSharePreference.putToken(s, "T1");
		// The pause and resume make the screen read the stored token again and swap the login
		// button for the logout one.
		c.pause().resume();
		assertEquals(View.GONE, s.findViewById(R.id.sinasbtn).getVisibility());
		s.findViewById(R.id.cancel_sinasbtn).performClick();
		assertEquals("", AuthoSharePreference.getToken(s));
		assertEquals(s.getString(R.string.alert_canclesina), ShadowToast.getTextOfLatestToast());
		// clear the picture cache after the confirmation
		File cached = new File(Utility.APP_DIR, "cached.png");
		// The file sits in Utility.APP_DIR, the folder the clean button empties; mkdirs gives
		// createNewFile a folder to write into.
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());
		s.findViewById(R.id.cleanbtn).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The delete happens after the dialog's confirmation, not within the click, so the test
		// waits for the file to go.
		assertTrue(StartApp.idleUntil(() -> !cached.exists()));
	}

	@Test
	public void taobaoAuthoriseThroughTheWebPageAndCancel() {
		ActivityController<setting> c = Robolectric.buildActivity(setting.class).setup();
		setting s = c.get();
		s.findViewById(R.id.taobobtn).performClick();
		// The sign-in page is started for a result, with request type 2.
		Intent page = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals(2, page.getIntExtra("requesttype", 0));
		c.pause();
		// the sign-in page itself stays open; the OAuth page ends at the app callback, whose url goes back
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
		WebView view = web.findViewById(R.id.web);
		// Finishing on the page's own starting url leaves it open; only the callback url, whose
		// fragment carries the tokens, ends it.
		shadowOf(view).getWebViewClient().onPageFinished(view, page.getStringExtra("urlStr"));
		assertFalse(web.isFinishing());
		shadowOf(view).getWebViewClient().onPageFinished(view, "appcallback://cb#access_token=T&expires_in=86400"
				+ "&refresh_token=R&re_expires_in=2592000&r2_expires_in=86400&taobao_user_id=123"
				+ "&taobao_user_nick=nick&mobile_token=M");
		assertTrue(web.isFinishing());
		// Robolectric does not route the result back by itself, so the web activity's result is
		// handed to the settings screen before it resumes.
		shadowOf(s).receiveResult(page, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
		c.resume();
		// The user id, mobile token and nick come from the callback's fragment; the logout label
		// joins the setmenu8 text and the nick with a hyphen.
		assertEquals(123L, global.getTaobaouserid());
		assertEquals("M", global.getMobileToken());
		Button cancel = s.findViewById(R.id.cancel_taobobtn);
		assertEquals(View.VISIBLE, cancel.getVisibility());
		assertEquals(s.getString(R.string.setmenu8) + "-nick", cancel.getText().toString());
		cancel.performClick();
		// Logging out sets the user id back to 0 and shows the sign-in button again.
		assertEquals(0L, global.getTaobaouserid());
		assertEquals(View.VISIBLE, s.findViewById(R.id.taobobtn).getVisibility());
	}

	@Test
	public void qqLoginAndLogout() {
		setting s = Robolectric.buildActivity(setting.class).setup().get();
		s.findViewById(R.id.qqtn).performClick();
		// The QQ login completes in the background against the test server, so the test waits for
		// an open id; the access token arrives with it.
		assertTrue(StartApp.idleUntil(() -> global.getQq_mOpenId().length() > 0));
		assertTrue(global.getAccess_token().length() > 0);
		assertEquals(View.VISIBLE, s.findViewById(R.id.cancel_qqbtn).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.qqtn).getVisibility());
		s.findViewById(R.id.cancel_qqbtn).performClick();
		assertEquals("", global.getAccess_token());
		assertEquals(View.VISIBLE, s.findViewById(R.id.qqtn).getVisibility());
	}
}
