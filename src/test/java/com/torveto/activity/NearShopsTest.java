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

import com.torveto.service.myService;
import com.torveto.start.StartApp;
import com.torveto.util.iq_common;
import com.torveto.waterfall.GoodsWaterFall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Job 28: shops near me (activity.searchNearList), fed by myService's location broadcast. */
@RunWith(RobolectricTestRunner.class)
public class NearShopsTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final String pageSize = iq_common.pageSize;

	@Before
	public void setUp() {
		StartApp.useServer();
		searchNearList.currentLat = 0; // static: no fix left over from another test
		iq_common.pageSize = "1"; // one shop a page, so the two shops near the point make two pages
	}

	@After
	public void tearDown() {
		iq_common.pageSize = pageSize;
	}

	private static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++)
			sb.append(StartApp.texts(list.getChildAt(i)));
		return sb.toString();
	}

	@Test
	public void waitsForTheServiceFixThenListsLoadsMoreAndOpensAShop() {
		Robolectric.buildService(myService.class).create().startCommand(0, 1);
		searchNearList a = Robolectric.buildActivity(searchNearList.class).setup().get();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(23.128);
		fix.setLongitude(113.31);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		ListView list = a.getListView();
		StartApp.idleUntil(() -> rows(list).length() > 0);
		assertEquals("[Riverside Digital] [加载更多] ", rows(list));
		assertEquals("23.128", app.getSharedPreferences(iq_common.BroastServiceName, 0).getString("lat", ""));

		a.button.performClick();
		StartApp.idleUntil(() -> rows(list).equals("[Riverside Digital] [Pearl Fashion] "));
		assertEquals("[Riverside Digital] [Pearl Fashion] ", rows(list));
		assertEquals(app.getString(com.torveto.R.string.alert_dataend), ShadowToast.getTextOfLatestToast());

		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(GoodsWaterFall.class.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra("shopid"));
		assertEquals("Pearl Fashion", next.getStringExtra("shopname"));
		assertTrue(next.getBooleanExtra("isnear", false));
	}

	/** A saved fix loads at once; a tap on the "load more" row beside its text is no shop row (it threw). */
	@Test
	public void savedFixLoadsAtOnceAndTheFooterRowIsNoShop() {
		iq_common.saveLocation(23.128, 113.31, "Beside the avenue", app);
		searchNearList a = Robolectric.buildActivity(searchNearList.class).setup().get();
		ListView list = a.getListView();
		StartApp.idleUntil(() -> rows(list).length() > 0);
		assertEquals("Beside the avenue", ((android.widget.TextView) a.findViewById(com.torveto.R.id.locationstr)).getText().toString());
		assertEquals("[Riverside Digital] [加载更多] ", rows(list));

		View footer = list.getChildAt(1);
		float y = (footer.getTop() + footer.getBottom()) / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 2, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
