/*
 * Drives AuthorizeActivity under Robolectric the way the settings and share screens start it, and
 * checks Sina sign-in, registration of a new Sina account, a refused sign-in and sharing that
 * earns points. login() builds the activity, takes the AuthorizationAct page it starts for a
 * result, builds that page and hands its result code and intent back, so every sign-in goes
 * through the same round trip. Within a test the Global application keeps the phone user id and
 * the "global" preferences from one sign-in to the next. The Weibo class is both switched by the
 * tests and read back for the status and image last posted.
 */
package com.torveto.sina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.torveto.R;
import com.torveto.entity.Common;
import com.torveto.start.StartApp;
import com.torveto.util.Global;
import com.weibo.net.Weibo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 25: Sina login (register when new) and Sina share with points. */
@RunWith(RobolectricTestRunner.class)
public class SinaAuthorizeTest {
	/**
	 * The application object as Global; the setup gives it a fixed IMEI and a phone id before any
	 * activity is built.
	 */
	private Global global;

	@Before
	public void server() {
		StartApp.useServer();
		global = (Global) RuntimeEnvironment.getApplication();
		global.setImei("860000000000011");
		// The phone id is derived from the IMEI, so setImei has to run first.
		global.setPhoneId(Common.GetPhoneId(global.getImei(), "", "")); // as welcome keeps it
	}

	/** Opens AuthorizeActivity as its callers do; the Sina login page it opens answers it. */
	private AuthorizeActivity login(Intent start) {
		// setup() runs create, start and resume, and AuthorizeActivity must have asked for the
		// login page by then, or the next line has no started activity to read.
		AuthorizeActivity a = Robolectric.buildActivity(AuthorizeActivity.class, start).setup().get();
		Intent page = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(AuthorizationAct.class.getName(), page.getComponent().getClassName());
		AuthorizationAct act = Robolectric.buildActivity(AuthorizationAct.class, page).setup().get();
		// Whatever result the page set during its own setup is delivered to AuthorizeActivity the
		// way onActivityResult would receive it.
		shadowOf(a).receiveResult(page, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
		return a;
	}

	private static Intent fromSetting() {
		// share=false with islogin=true is the plain login path; the share tests set share to true
		// instead.
		return new Intent().putExtra("share", false).putExtra("islogin", true);
	}

	@Test
	public void newSinaUserIsRegisteredThenLogsIn() {
		AuthorizeActivity first = login(fromSetting());
		// The sign-in finishes asynchronously, so isFinishing is polled until it holds rather than
		// checked at once.
		assertTrue(StartApp.idleUntil(first::isFinishing));
		assertEquals(first.getString(R.string.user_msg2), ShadowToast.getTextOfLatestToast());
		String registered = global.getPhoneUserId();
		// A registered account is expected to get a purely numeric user id.
		assertTrue(registered.matches("\\d+"));
		SharedPreferences kept = global.getSharedPreferences("global", Context.MODE_PRIVATE);
		// The picture URL stored after registration is read now so the second login can be shown
		// to leave it alone.
		String picture = kept.getString("imageurl", null);
		// the second time the account exists: Phone_Login, and the user's own picture is kept
		AuthorizeActivity second = login(fromSetting());
		assertTrue(StartApp.idleUntil(second::isFinishing));
		// The same user id after the second login shows no second account was registered.
		assertEquals(registered, global.getPhoneUserId());
		assertEquals(picture, kept.getString("imageurl", null));
	}

	@Test
	public void refusedLoginSaysSo() {
		// With the sign-in refused, the activity is already finishing when login() returns, and no
		// polling is needed.
		Weibo.refuseNextSignIn();
		AuthorizeActivity a = login(fromSetting());
		assertTrue(a.isFinishing());
		assertEquals(a.getString(R.string.sinaloginfailed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareWithAStoredTokenPostsAndEarnsPoints() {
		// A stored token and uid let the share skip the login page, so the activity is built
		// directly and no result is fed back.
		AuthoSharePreference.putToken(RuntimeEnvironment.getApplication(), "token-5002");
		AuthoSharePreference.putUid(RuntimeEnvironment.getApplication(), "5002");
		Intent share = new Intent().putExtra("share", true).putExtra("sharemsg", "Cotton shirt,http://shop/item?goodsid=101")
				.putExtra("goodsid", "101").putExtra("image", "/sdcard/asj/goods1.png");
		AuthorizeActivity a = Robolectric.buildActivity(AuthorizeActivity.class, share).setup().get();
		assertTrue(StartApp.idleUntil(a::isFinishing));
		// The posted status is exactly the sharemsg extra, and the image is the path from the
		// image extra.
		assertEquals("Cotton shirt,http://shop/item?goodsid=101", Weibo.lastStatus);
		assertEquals("/sdcard/asj/goods1.png", Weibo.lastImagePath);
		assertEquals(a.getString(R.string.alert_share_getpoint), ShadowToast.getTextOfLatestToast());
	}

	/** Known gap: a share that had to sign in first posted the status in the login and again in a share task. */
	@Test
	public void shareThatSignsInPostsOnce() {
		AuthorizeActivity first = login(fromSetting()); // registers the Sina account
		assertTrue(StartApp.idleUntil(first::isFinishing));
		// An empty stored token makes the share sign in first, through the same page round trip as
		// login().
		AuthoSharePreference.putToken(first, ""); // no stored token: the share signs in first
		// Dialogs shown so far are counted so that only the ones this share shows are compared
		// below.
		int dialogs = ShadowDialog.getShownDialogs().size();
		AuthorizeActivity a = login(new Intent().putExtra("share", true).putExtra("sharemsg", "Jeans,http://shop/item?goodsid=103").putExtra("goodsid", "103"));
		assertTrue(StartApp.idleUntil(a::isFinishing));
		assertEquals("Jeans,http://shop/item?goodsid=103", Weibo.lastStatus);
		assertEquals(a.getString(R.string.user_msg1), ShadowToast.getTextOfLatestToast());
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size()); // the login's; no share task after it
	}
}
