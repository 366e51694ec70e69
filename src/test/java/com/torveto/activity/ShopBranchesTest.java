/*
 * Tests the branch list for one shop near a point. The point comes from the lat and lon extras
 * when present, and otherwise from the location saved with iq_common.saveLocation. open builds
 * ShopList with the given extras and waits for rows, while openOnePerPage shrinks the static page
 * size to 1 and passes an explicit point; tearDown restores the page size. The paging tests rely
 * on the activity's public button and onScrollStateChanged, and on BrandShopListsTest.holdWorker
 * to hold a page load.
 */
package com.torveto.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.torveto.R;
import com.torveto.start.StartApp;
import com.torveto.sydedex.sydedexMapview;
import com.torveto.util.iq_common;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Job 29: a shop's branches near a point (activity.ShopList, list_Branch). */
@RunWith(RobolectricTestRunner.class)
public class ShopBranchesTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Read when the test object is built, before any test changes it.
	 */
	private final String pageSize = iq_common.pageSize;

	@Before
	public void setUp() {
		StartApp.useServer();
	}

	@After
	public void tearDown() {
		iq_common.pageSize = pageSize;
	}

	private ListView open(Intent i) {
		ShopList a = Robolectric.buildActivity(ShopList.class, i.setClass(app, ShopList.class)).setup().get();
		ListView list = a.getListView();
		// More than one child means two rows, or a row and the footer, are laid out; the wait's
		// result is not checked.
		StartApp.idleUntil(() -> list.getChildCount() > 1);
		return list;
	}

	/** Shop 3's branches near the given point, one per page. */
	private ListView openOnePerPage() {
		iq_common.pageSize = "1";
		return open(new Intent().putExtra("shopid", "3").putExtra("lat", "22.94").putExtra("lon", "113.38"));
	}

	@Test
	public void branchesNearTheSavedPointAndARowOpensTheMap() {
		iq_common.saveLocation(23.12, 113.32, "", app); // the point myService saves
		ListView list = open(new Intent().putExtra("shopid", "3").putExtra("shopname", "Riverside Digital"));
		// Both branches near the saved point, the Zhujiang one first, each row showing its name
		// then its address.
		assertEquals("[Riverside Digital Zhujiang] [5 Huacheng Avenue] [Riverside Digital Panyu] [12 Shiqiao Street] ", StartApp.texts(list));

		list.performItemClick(list.getChildAt(1), 1, 1);
		// The map is started through the application context, so its intent is read from the
		// application's shadow.
		Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(sydedexMapview.class.getName(), map.getComponent().getClassName());
		assertEquals("Riverside Digital Panyu", map.getStringExtra("title"));
		assertEquals("12 Shiqiao Street", map.getStringExtra("address"));
		// The branch's coordinates go to the map as doubles, compared within 1e-9.
		assertEquals(22.938, map.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(113.384, map.getDoubleExtra("lon", 0), 1e-9);
	}

	/** Near the given point, a page at a time: the footer offers "load more" (it read "loading"), then the last page. */
	@Test
	public void givenPointPagedLoadMore() {
		ListView list = openOnePerPage();
		// With a page of one and the point 22.94, 113.38, the Panyu branch comes first and the
		// footer follows.
		assertEquals("[Riverside Digital Panyu] [12 Shiqiao Street] [加载更多] ", StartApp.texts(list));
		((ShopList) list.getContext()).button.performClick();
		StartApp.idleUntil(() -> list.getChildCount() > 2);
		// After the tap, the second page's branch is added under the first and the footer is gone,
		// as this was the last page.
		assertEquals("[Riverside Digital Panyu] [12 Shiqiao Street] [Riverside Digital Zhujiang] [5 Huacheng Avenue] ", StartApp.texts(list));
	}

	/** Scrolling stops at the bottom twice before the next page is in: that page is asked for once (a page was skipped). */
	@Test
	public void twoScrollStopsWhileLoadingLoadOnePage() {
		ListView list = openOnePerPage();
		ShopList a = (ShopList) list.getContext();
		java.util.concurrent.CountDownLatch hold = BrandShopListsTest.holdWorker();
		// Both scroll stops come while the worker is held, so the list must show the second branch
		// exactly once after the latch is released.
		a.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		a.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		hold.countDown();
		StartApp.idleUntil(() -> list.getChildCount() > 2);
		assertEquals("[Riverside Digital Panyu] [12 Shiqiao Street] [Riverside Digital Zhujiang] [5 Huacheng Avenue] ", StartApp.texts(list));
	}

	/**
	 * Once a page is in the footer's spinner goes (it stayed). A refresh tells the shown list of the
	 * clear: the list kept counting the old rows, which a scroll before the new page asks for.
	 */
	@Test
	public void spinnerGoesAndRefreshTellsTheList() {
		ListView list = openOnePerPage();
		ShopList a = (ShopList) list.getContext();
		assertEquals(View.GONE, ReflectionHelpers.<View>getField(a, "progressBar").getVisibility());
		a.findViewById(R.id.title_refresh).performClick();
		// Checked at once, before the refreshed page arrives.
		assertEquals(list.getAdapter().getCount(), list.getCount());
		StartApp.idleUntil(() -> list.getChildCount() > 1);
		assertEquals("[Riverside Digital Panyu] [12 Shiqiao Street] [加载更多] ", StartApp.texts(list));
	}
}
