/*
 * Checks the nearby-shops list, which waits for a location fix that myService saves and
 * broadcasts, then pages in shops near that point from the test server. The helpers read the shown
 * rows, drag the ListView slowly to its end so its scroll listener asks for the next page, and
 * list the adapter's shops without the footer row. Each test swaps in or shrinks data through
 * static server and iq_common fields, so setUp saves those and tearDown puts them back.
 */
package com.torveto.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.torveto.entity.BranchUser;
import com.torveto.service.myService;
import com.torveto.start.StartApp;
import com.torveto.util.iq_common;
import com.torveto.waterfall.GoodsWaterFall;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Job 28: shops near me (activity.searchNearList), fed by myService's location broadcast. */
@RunWith(RobolectricTestRunner.class)
public class NearShopsTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Captured when the test object is built, so tearDown can restore the static page size a test
	 * changes.
	 */
	private final String pageSize = iq_common.pageSize;
	private JSONObject data;

	@Before
	public void setUp() {
		StartApp.useServer();
		searchNearList.currentLat = 0; // static: no fix left over from another test
		// The server's live JSON, kept so that the enlarged copy a test installs is swapped back
		// afterwards.
		data = ReflectionHelpers.getField(StartApp.server, "data");
	}

	@After
	public void tearDown() {
		iq_common.pageSize = pageSize;
		ReflectionHelpers.setField(StartApp.server, "data", data);
	}

	private static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++)
			sb.append(StartApp.texts(list.getChildAt(i)));
		return sb.toString();
	}

	/** Drags the list up, slowly enough for no fling, until its last row shows. */
	private static void scrollToEnd(ListView list) {
		// At most 20 drags, each from near the bottom edge to 5 pixels from the top, until the
		// last adapter position is visible.
		for (int n = 0; n < 20 && list.getLastVisiblePosition() < list.getCount() - 1; n++) {
			long t = SystemClock.uptimeMillis();
			int x = list.getWidth() / 2, bottom = list.getHeight() - 5;
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bottom, 0));
			// 20 pixels every 100 ms is slow enough that lifting the finger starts no fling, so
			// the list stops where the drag left it.
			for (int y = bottom; y > 5; y -= 20)
				list.dispatchTouchEvent(MotionEvent.obtain(t, t += 100, MotionEvent.ACTION_MOVE, x, y, 0));
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, 5, 0));
		}
	}

	/** The shop names the list's adapter holds, the "load more" row left out. */
	private static List<String> shops(ListView list) {
		List<String> names = new ArrayList<>();
		// The last adapter item is the footer row, hence the minus one.
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++)
			names.add(((BranchUser) list.getAdapter().getItem(i)).shopname);
		return names;
	}

	@Test
	public void waitsForTheServiceFixThenListsLoadsMoreAndOpensAShop() throws Exception {
		// For this test 21 more shops have a branch near the fix: 23 shops, three pages of iq_common.pageSize.
		JSONObject more = new JSONObject(data.toString());
		JSONArray shops = more.getJSONArray("shops"), branches = more.getJSONArray("branches");
		for (int n = 0; n < 21; n++) {
			// Each copy of the first shop and branch gets the id 9 followed by n and a new name.
			// The branches step 0.0005 degrees north from the fix, so the farthest, at n = 20, is
			// 0.01 degrees or about 1.1 km away.
			shops.put(new JSONObject(shops.getJSONObject(0).toString()).put("shopid", "9" + n).put("shopname", "Near shop " + n));
			branches.put(new JSONObject(branches.getJSONObject(0).toString()).put("branchid", "9" + n).put("shopid", "9" + n)
					.put("lat", String.valueOf(23.128 + n * 0.0005)).put("lon", "113.31"));
		}
		ReflectionHelpers.setField(StartApp.server, "data", more);

		// The service is created and started first; the activity lists nothing until the simulated
		// fix below reaches it through the service.
		Robolectric.buildService(myService.class).create().startCommand(0, 1);
		searchNearList a = Robolectric.buildActivity(searchNearList.class).setup().get();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(23.128);
		fix.setLongitude(113.31);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		ListView list = a.getListView();
		// 11 items are the first page of ten shops plus the footer row; the fix is also saved in
		// the service's preferences.
		assertTrue(StartApp.idleUntil(() -> list.getCount() == 11 && list.getChildCount() > 0));
		assertEquals("23.128", app.getSharedPreferences(iq_common.BroastServiceName, 0).getString("lat", ""));

		scrollToEnd(list);
		// Each page adds ten: 21 is 20 shops and the footer, and the footer still offers more.
		assertTrue(StartApp.idleUntil(() -> list.getCount() == 21));
		assertEquals("加载更多", a.button.getText().toString());
		assertTrue(a.button.isEnabled());
		assertEquals(View.VISIBLE, a.button.getVisibility());
		// the list stays where it was scrolled (a page set the adapter again, back at the top), and the spinner goes
		assertTrue(list.getFirstVisiblePosition() > 0);
		assertEquals(View.GONE, ReflectionHelpers.<View>getField(a, "progressBar").getVisibility());

		scrollToEnd(list);
		// The third page brings the last three shops, 24 items for 23 shops, and the footer's
		// button is hidden, with the end-of-data toast shown.
		assertTrue(StartApp.idleUntil(() -> list.getCount() == 24));
		assertEquals(View.GONE, a.button.getVisibility());
		assertEquals(app.getString(com.torveto.R.string.alert_dataend), ShadowToast.getTextOfLatestToast());
		List<String> names = shops(list);
		// 23 distinct names mean no page repeated or skipped a shop; both seed shops and the last
		// added one are present.
		assertEquals(23, new HashSet<>(names).size());
		assertTrue(names.contains("Pearl Fashion") && names.contains("Riverside Digital") && names.contains("Near shop 20"));

		int pearl = names.indexOf("Pearl Fashion");
		list.performItemClick(null, pearl, pearl);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(GoodsWaterFall.class.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra("shopid"));
		assertEquals("Pearl Fashion", next.getStringExtra("shopname"));
		assertTrue(next.getBooleanExtra("isnear", false));
	}

	/** A saved fix loads at once; a tap on the "load more" row beside its text is no shop row (it threw). */
	@Test
	public void savedFixLoadsAtOnceAndTheFooterRowIsNoShop() {
		iq_common.pageSize = "1"; // one shop a page, so the two shops near the point make two pages
		// A saved location makes the list load without waiting for a fix, and its label fills the
		// address view.
		iq_common.saveLocation(23.128, 113.31, "Beside the avenue", app);
		searchNearList a = Robolectric.buildActivity(searchNearList.class).setup().get();
		ListView list = a.getListView();
		StartApp.idleUntil(() -> rows(list).length() > 0);
		assertEquals("Beside the avenue", ((android.widget.TextView) a.findViewById(com.torveto.R.id.locationstr)).getText().toString());
		assertEquals("[Riverside Digital] [加载更多] ", rows(list));

		View footer = list.getChildAt(1);
		float y = (footer.getTop() + footer.getBottom()) / 2f;
		long t = SystemClock.uptimeMillis();
		// x = 2 puts the touch at the footer row's left edge, beside its button, and the
		// one-second idle lets any resulting click run before the check that nothing was started.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 2, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/**
	 * Two taps on "load more" while page 2 is still held behind the worker, then a reload. Known gaps:
	 * the second tap raised the page again and both loads asked for page 3, so the second shop never
	 * came; the cleared list was not told, and it kept counting the old rows.
	 */
	@Test
	public void loadMoreTappedTwiceLoadsTheNextPageOnce() {
		iq_common.pageSize = "1";
		iq_common.saveLocation(23.128, 113.31, "Beside the avenue", app);
		searchNearList a = Robolectric.buildActivity(searchNearList.class).setup().get();
		ListView list = a.getListView();
		assertTrue(StartApp.idleUntil(() -> rows(list).length() > 0));
		// holdWorker keeps the background page loads from running until the latch is released, so
		// both taps come while page 2 is still pending.
		java.util.concurrent.CountDownLatch hold = BrandShopListsTest.holdWorker();
		a.button.performClick();
		a.button.performClick();
		hold.countDown();
		// Three items are two shops and the footer: page 2 came once, and the second shop arrived.
		assertTrue(StartApp.idleUntil(() -> list.getAdapter().getCount() == 3));
		assertEquals(List.of("Riverside Digital", "Pearl Fashion"), shops(list));

		a.findViewById(com.torveto.R.id.title_reload).performClick();
		// Checked right after the reload, before any new page comes in.
		assertEquals(list.getAdapter().getCount(), list.getCount());
	}
}
