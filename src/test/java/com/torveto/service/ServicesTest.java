/*
 * Tests myService, shopService and the connectivity receiver under Robolectric, with a Relay in
 * front of the test server so each test can read the request bodies the services send. setUp
 * installs the Relay and gives Global the phone id welcome would compute, and tearDown stops the
 * Relay so subweb is restored for the next test. listen registers a receiver that appends every
 * intent with the given action to heard, and feedMyService starts myService and then feeds a
 * simulated platform location. The remaining tests cover push messages stored and notified, a
 * Wi-Fi scan matched to a branch, reminder cleanup, and the service started on a connectivity
 * change.
 */
package com.torveto.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;

import com.torveto.activity.user_message;
import com.torveto.db.DBPushMsg;
import com.torveto.db.DBShops;
import com.torveto.db.DBShopsHistory;
import com.torveto.entity.Common;
import com.torveto.entity.ShopsHistory;
import com.torveto.start.StartApp;
import com.torveto.util.Global;
import com.torveto.util.iq_common;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receivers listen registers, in the order the broadcasts arrive.
	 */
	private final List<Intent> heard = new ArrayList<>();
	private Relay relay;

	@Before
	public void setUp() throws Exception {
		relay = new Relay();
		// the phone id as welcome gets it
		((Global) app).setPhoneId(Common.GetPhoneId("860000000000001", "test", "torveto"));
	}

	@After
	public void tearDown() {
		relay.stop();
	}

	private void listen(String action) {
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				heard.add(i);
			}
		}, new IntentFilter(action));
	}

	/** Starts myService, listening for its location broadcasts, and gives the platform a fix from provider. */
	private void feedMyService(String provider, double lat, double lon) {
		listen(iq_common.BroastServiceName);
		// startCommand is passed flags 0 and start id 1.
		Robolectric.buildService(myService.class).create().startCommand(0, 1);
		Location fix = new Location(provider);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		// The fix is fed after the service is created, so its location listener is already
		// registered.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	@Test
	public void myServiceKeepsTheConnection() {
		Robolectric.buildService(myService.class).create().startCommand(0, 1);
		assertTrue(StartApp.idleUntil(() -> !relay.bodies("KeepConn").isEmpty()));
		// The KeepConn body must carry the phone id set in setUp.
		assertTrue(relay.bodies("KeepConn").get(0).contains("\"phoneid\":\"" + ((Global) app).getPhoneId() + "\""));
	}

	/** A platform fix reaches myService once it is created: broadcast and saved. */
	@Test
	public void myServiceBroadcastsAndSavesTheLocation() {
		feedMyService(LocationManager.GPS_PROVIDER, 23.1312, 113.3245);
		// A GPS fix gives two broadcasts: the coordinates first, then the looked-up address.
		assertTrue(StartApp.idleUntil(() -> heard.size() == 2));
		// For 23.1312 and 113.3245 the data text is the shortened pair "23.131-113.32", while the
		// lat and long extras keep the full values.
		assertEquals("23.131-113.32", heard.get(0).getStringExtra("data"));
		assertEquals(23.1312, heard.get(0).getDoubleExtra("lat", 0), 0);
		assertEquals(113.3245, heard.get(0).getDoubleExtra("long", 0), 0);
		assertEquals("广州市天河区天河路", heard.get(1).getStringExtra("data")); // the nearest place's address
		SharedPreferences prefs = app.getSharedPreferences(iq_common.BroastServiceName, 0);
		// The preferences are written after the broadcasts, so they are polled for.
		assertTrue(StartApp.idleUntil(() -> prefs.contains("lat")));
		assertEquals("23.1312", prefs.getString("lat", ""));
		assertEquals("113.3245", prefs.getString("long", ""));
		assertEquals("广州市天河区天河路", prefs.getString("locationStr", null));
	}

	/** Where the default locale writes a decimal comma, the address is still looked up. */
	@Test
	public void theAddressIsFoundInADecimalCommaLocale() {
		Locale was = Locale.getDefault();
		// Locale.GERMANY formats decimals with a comma; the previous default is restored in
		// finally so other tests keep theirs.
		Locale.setDefault(Locale.GERMANY);
		try {
			feedMyService(LocationManager.GPS_PROVIDER, 23.1313, 113.3246);
			assertTrue(StartApp.idleUntil(() -> heard.size() == 2));
			assertEquals("广州市天河区天河路", heard.get(1).getStringExtra("data"));
		} finally {
			Locale.setDefault(was);
		}
	}

	/** A network fix goes through myService's own listener only: one broadcast. */
	@Test
	public void aNetworkFixIsBroadcastOnce() {
		feedMyService(LocationManager.NETWORK_PROVIDER, 23.1290, 113.2650);
		assertTrue(StartApp.idleUntil(() -> !heard.isEmpty()));
		long end = System.currentTimeMillis() + 1000; // a second one would come with the first
		StartApp.idleUntil(() -> heard.size() > 1 || System.currentTimeMillis() > end);
		// Exactly one broadcast, carrying the fed latitude.
		assertEquals(1, heard.size());
		assertEquals(23.1290, heard.get(0).getDoubleExtra("lat", 0), 0);
	}

	@Test
	public void pushedMessagesAreStoredAndNotified() {
		Robolectric.buildService(shopService.class).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications appear after shopService has fetched and stored the pushed messages, three
		// here.
		assertTrue(StartApp.idleUntil(() -> shadowOf(nm).size() > 0));
		assertEquals(3, new DBPushMsg(app).getList().size());
		// Looked up by notification id 403; tapping it opens user_message.
		Notification n = shadowOf(nm).getNotification(403);
		assertEquals("Phone week: cases half price", n.tickerText);
		assertEquals(user_message.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void wifiScanFindsTheBranch() {
		listen(iq_common.BroastServiceNameShops);
		// One visible access point whose SSID and BSSID the server's branch data is expected to
		// match.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(
				List.of(ShadowScanResult.newInstance("PearlFashion-Tianhe", "00:11:22:33:44:01", "", -60, 2412)));
		Robolectric.buildService(shopService.class).create().startCommand(0, 1);
		// sendBroad is called with true once the service has started and with false after the
		// branch broadcast has arrived, each time with a throwaway Activity as its context.
		iq_common.sendBroad(true, Robolectric.buildActivity(Activity.class).get());
		assertTrue(StartApp.idleUntil(() -> !heard.isEmpty()));
		iq_common.sendBroad(false, Robolectric.buildActivity(Activity.class).get());
		assertEquals("201", heard.get(0).getStringExtra("branchid"));
		assertEquals("Pearl Fashion Tianhe", heard.get(0).getStringExtra("branchname"));
		// The matched branch is also saved to table DBShops.
		assertEquals("201", new DBShops(app).getList().get(0).BranchID);
	}

	/** A signed-in row reminded a day ago is cleared; one reminded an hour ago stays. */
	@Test
	public void remindedSignInsAreClearedAfterThreeHours() {
		DBShopsHistory db = new DBShopsHistory(app);
		// The same pattern as the stored remind times, so clearRemindData can compare them.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long now = System.currentTimeMillis();
		for (String branch : new String[] { "201", "202" }) {
			ShopsHistory h = new ShopsHistory();
			h.BranchID = branch;
			h.DBM = "-60";
			db.create(h);
			db.updateFlag(1, branch);
			// Branch 201 is reminded 24 × 3,600,000 ms (a day) ago and branch 202 one hour ago;
			// both are first flagged 1 as signed in.
			db.updateRemindTime(f.format(new Date(now - (branch.equals("201") ? 24 : 1) * 3600000L)), branch);
		}
		db.clearRemindData();
		assertEquals(1, db.getList().size());
		assertEquals("202", db.getList().get(0).BranchID);
	}

	@Test
	public void connectivityChangeStartsShopService() {
		// An implicit connectivity-change broadcast reaches the app's receiver, which is expected
		// to start shopService.
		app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		Intent[] started = new Intent[1];
		assertTrue(StartApp.idleUntil(() -> (started[0] = shadowOf(app).getNextStartedService()) != null));
		assertEquals(shopService.class.getName(), started[0].getComponent().getClassName());
	}
}
