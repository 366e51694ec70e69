/*
 * Runs the app's start-up chain from the welcome screen to the main screen under Robolectric
 * through StartApp.launch, and checks what it leaves behind: the phone id on Global, the two
 * services it starts, and the toast shown when there is no network or the phone id is refused.
 * launch is shared with MainScreenTest, which builds the main screen from the intent it returns.
 */
package com.torveto.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.torveto.R;
import com.torveto.service.Relay;
import com.torveto.service.myService;
import com.torveto.service.shopService;
import com.torveto.start.StartApp;
import com.torveto.util.Global;
import com.torveto.util.iq_common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Launches welcome as the launcher does and runs the chain until it opens the main screen. */
	static Intent launch() {
		Intent next = StartApp.launch();
		// The chain must end by opening IQksActivity; any other screen fails here.
		assertEquals(IQksActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	/**
	 * Drains the started-service queue until two names are collected; the idleUntil result is not
	 * asserted, so a shorter list is left for the caller's assertion to report.
	 */
	private List<String> startedServices() {
		List<String> l = new ArrayList<>();
		StartApp.idleUntil(() -> {
			for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
				l.add(i.getComponent().getClassName());
			return l.size() == 2;
		});
		return l;
	}

	@Test
	public void startUpGetsPhoneIdOpensMainScreenAndStartsServices() {
		StartApp.useServer();
		launch();
		// A phone id made only of digits means one was created and stored.
		assertTrue(((Global) app).getPhoneId().matches("\\d+"));
		assertEquals(List.of(myService.class.getName(), shopService.class.getName()), startedServices());
	}

	@Test
	public void noNetworkShowsAlertAndStillOpensMainScreen() {
		StartApp.useServer();
		// Null active network info makes the device look offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		launch();
		assertEquals(app.getString(R.string.alert_NetWorkErr), ShadowToast.getTextOfLatestToast());
		// Offline, subweb stays at the address StartApp.useServer set.
		assertEquals(iq_common.subweb, ((Global) app).getSubWeb());
		assertEquals(2, startedServices().size());
	}

	/** A refused CreatePhoneID ("error:..." from Common.parseArray) is not kept as the phone id. */
	@Test
	public void refusedPhoneIdIsNotKept() throws Exception {
		// Constructing the Relay installs it in front of the test server; its CreatePhoneID answer
		// replaces the server's.
		Relay relay = new Relay();
		relay.answers.put("CreatePhoneID", "{\"flag\":false,\"error\":\"refused\"}");
		try {
			launch();
		} finally {
			// Stopped in finally, so subweb is restored even if launch throws.
			relay.stop();
		}
		// The refused reply leaves the phone id empty rather than set to the error.
		assertEquals("", ((Global) app).getPhoneId());
		assertEquals(app.getString(R.string.alert_NetWorkErr), ShadowToast.getTextOfLatestToast());
	}
}
