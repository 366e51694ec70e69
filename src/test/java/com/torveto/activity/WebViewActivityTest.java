/*
 * Drives WebViewActivity under Robolectric in its buy, magazine and plain-link modes, each test
 * building the activity through open with a different set of intent extras. open waits until the
 * shadow WebView has recorded a loaded URL, since that URL may not be set when setup returns. The
 * tests then read that URL, fire WebViewClient callbacks by hand, call the JavaScript bridge
 * directly, or click toolbar buttons and count the shadow's goBack, goForward and reload calls.
 * The buy test also reads the steps the test server recorded.
 */
package com.torveto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.torveto.R;
import com.torveto.entity.Common;
import com.torveto.start.StartApp;
import com.torveto.util.Global;
import com.torveto.util.iq_common;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Job 20: the in-app web page in its three modes. The host's WebView loads nothing, so pages are told finished by hand. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
	/**
	 * The running application, cast to Global; tests put the imei, phone id or mobile token on it
	 * before open so the activity reads them when it builds its URL.
	 */
	private Global global;
	/**
	 * Set by open and shared with every assertion after it; web is the WebView found in the
	 * activity's layout.
	 */
	private WebViewActivity a;
	private WebView web;

	@Before
	public void server() {
		// Runs before any activity is built, so the expected URLs below, built from
		// iq_common.subweb, match what the activity loads.
		StartApp.useServer();
		global = (Global) RuntimeEnvironment.getApplication();
	}

	private ShadowWebView open(Intent extras) {
		// setup takes the activity through create, start and resume; the extras choose the mode.
		a = Robolectric.buildActivity(WebViewActivity.class, new Intent(global, WebViewActivity.class).putExtras(extras)).setup().get();
		web = a.findViewById(R.id.web);
		// idleUntil returns false if the condition never holds, so asserting it fails the test
		// rather than letting the URL stay null.
		assertTrue(StartApp.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null));
		return shadowOf(web);
	}

	/** Buy page as the goods detail opens it; each Taobao step it reaches is reported with the goods. */
	@Test
	public void buyPageReportsTaobaoSteps() {
		// The imei is set before the phone id because the phone id is derived from it, and with no
		// mobile token the buy URL ends in "&sid=imei-20".
		global.setImei("imei-20");
		global.setPhoneId(Common.GetPhoneId("imei-20", "", ""));
		ShadowWebView page = open(new Intent().putExtra("isbuy", true).putExtra("goodsid", "102").putExtra("title", "Wool sweater")
				.putExtra("taobaoid", "tb102").putExtra("projectname", "Wool sweater"));
		String url = page.getLastLoadedUrl();
		// The URL is the failure message, so a mismatch shows what was actually loaded.
		assertTrue(url, url.startsWith("http://" + iq_common.subweb + "/buy?goodsid=102&ttid=") && url.endsWith("&sid=imei-20"));
		assertTrue(StartApp.texts(a.getWindow().getDecorView()).contains("[Wool sweater]"));

		// Reporting that the page has finished loading a my_bag URL is what makes the activity
		// report a step; the expected step has action 1 and carries the goods and taobao ids from
		// the extras.
		page.getWebViewClient().onPageFinished(web, "http://h.m.taobao.com/my_bag.htm");
		assertTrue(StartApp.idleUntil(() -> StartApp.server.taobaoSteps.size() == 1));
		// remove consumes the step, so the shared list does not still hold it later.
		JSONObject step = StartApp.server.taobaoSteps.remove(0);
		assertEquals(1, step.optInt("action"));
		assertEquals("102", step.optString("goodsid"));
		assertEquals("tb102", step.optString("taobaoid"));

		a.findViewById(R.id.mytaobao).performClick();
		// The mytaobao button loads iq_common.mytaobaourl with the ttid appended.
		assertTrue(page.getLastLoadedUrl().startsWith(iq_common.mytaobaourl + "&ttid="));
	}

	/** Magazine buy page: the taobaoke url is loaded as the server gives it. */
	@Test
	public void magazinePage() {
		ShadowWebView page = open(new Intent().putExtra("ismagazine", true).putExtra("taobaoid", "tb111")
				.putExtra("title", "Spring looks").putExtra("projectname", "Spring looks"));
		// Unlike the buy and link pages, no ttid or sid is appended, so the loaded URL equals the
		// built one.
		assertEquals("http://" + iq_common.subweb + "/buy?taobaoid=tb111", page.getLastLoadedUrl());
	}

	/** The page's script hands its HTML to the bridge; the six-digit verifier in it is the result. */
	@Test
	public void bridgeReturnsTheWholeVerifier() {
		// A urlStr extra with neither isbuy nor ismagazine opens the plain-link mode.
		ShadowWebView page = open(new Intent().putExtra("urlStr", "http://" + iq_common.subweb + "/buy?shopid=1").putExtra("projectname", "Sign in"));
		((WebViewActivity.JavaScriptInterface) page.getJavascriptInterface("Methods")).getHTML("<html><body>code: v=482913</body></html>");
		// Handing HTML to the bridge finishes the activity with the verifier as its result: all
		// six digits after "v=", here 482913.
		assertTrue(a.isFinishing());
		assertEquals("482913", shadowOf(a).getResultIntent().getStringExtra("verifier"));
	}

	/** A banner link, with a Taobao token: back, forward, refresh and close. */
	@Test
	public void linkPageButtons() {
		// With a mobile token set, sid is the token ("&sid=tok") rather than the imei.
		global.setMobileToken("tok");
		ShadowWebView page = open(new Intent().putExtra("urlStr", "http://" + iq_common.subweb + "/buy?shopid=1").putExtra("projectname", "Pearl Fashion winter sale"));
		assertTrue(page.getLastLoadedUrl().endsWith("/buy?shopid=1&ttid=" + iq_common.getTTID(a) + "&sid=tok"));
		// The mytaobao button is only for the buy page and stays invisible here.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.mytaobao).getVisibility());
		// Only going back is allowed, so of the three clicks the back click calls goBack once, the
		// forward click calls nothing and refresh reloads once.
		page.setCanGoBack(true);
		a.findViewById(R.id.backbtn).performClick();
		a.findViewById(R.id.forwardbtn).performClick();
		a.findViewById(R.id.refreshbtn).performClick();
		assertEquals(1, page.getGoBackInvocations());
		assertEquals(0, page.getGoForwardInvocations());
		assertEquals(1, page.getReloadInvocations());
		// Close finishes with WebViewActivity.RESULT_CODE as the result code.
		a.findViewById(R.id.closebtn).performClick();
		assertTrue(a.isFinishing());
		assertEquals(WebViewActivity.RESULT_CODE, shadowOf(a).getResultCode());
	}
}
