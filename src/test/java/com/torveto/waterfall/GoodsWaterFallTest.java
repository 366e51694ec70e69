/*
 * Tests GoodsWaterFall, a shop's goods laid out in column groups with a category gallery and a
 * promotion banner, against the test server. A test may replace the server's data JSON with an
 * edited copy, which restoreData puts back afterwards. cells() counts goods views across the
 * columns, and shows() checks that the goodslist, the drawn cells and the server's category for
 * each good all agree, so paging, category switching and reload tests can each wait on one
 * condition. shop() opens a shop by id, and withoutCategories() prepares shop 1 for the reload,
 * banner-timer and scrolling tests.
 */
package com.torveto.waterfall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Gallery;

import com.torveto.R;
import com.torveto.activity.goodsDetail;
import com.torveto.db.DBBranchUser;
import com.torveto.entity.BranchUser;
import com.torveto.entity.Goods;
import com.torveto.start.StartApp;
import com.torveto.util.iq_common;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.TimerTask;

/** Job 17: a shop's goods in two columns, with the category bar. */
@RunWith(RobolectricTestRunner.class)
public class GoodsWaterFallTest {
	private JSONObject data;

	@Before
	public void setUp() {
		StartApp.useServer();
		data = ReflectionHelpers.getField(StartApp.server, "data");
	}

	@After
	public void restoreData() {
		ReflectionHelpers.setField(StartApp.server, "data", data);
	}

	/**
	 * Each child of the container is a column, so the cells are the sum of the columns' children.
	 */
	private static int cells(ViewGroup columns) {
		int n = 0;
		for (int i = 0; i < columns.getChildCount(); i++)
			n += ((ViewGroup) columns.getChildAt(i)).getChildCount();
		return n;
	}

	/** All n goods the list holds, each with a cell, are of category customid. */
	private static boolean shows(GoodsWaterFall a, int n, String customid) {
		// Reads the data currently set on the server, so an edited copy is used when a test
		// installed one.
		JSONArray goods = ((JSONObject) ReflectionHelpers.getField(StartApp.server, "data")).optJSONArray("goods");
		// List size and drawn cells must both be n before categories are checked at all.
		if (a.goodslist.size() != n || cells(a.findViewById(R.id.waterfall_container)) != n)
			return false;
		// A good whose id is not found on the server passes unchecked.
		for (Goods g : a.goodslist)
			for (int i = 0; i < goods.length(); i++)
				if (goods.optJSONObject(i).optString("goodsid").equals(g.goodsid) && !goods.optJSONObject(i).optString("customid").equals(customid))
					return false;
		return true;
	}

	/** Opened from an advert of type 1 on the home list; the first category, its second page, another category, a cell tapped. */
	@Test
	public void shopGoodsByCategory() throws Exception {
		// For this test shop 1 has 28 goods: 20 tops (two pages of iq_common.goodsPageSize), 4 trousers and 4 shoes.
		JSONObject more = new JSONObject(data.toString());
		JSONArray goods = more.getJSONArray("goods");
		// Shop 1 gets a third category, 13, named Shoes.
		more.getJSONArray("shops").getJSONObject(0).getJSONArray("categories").put(new JSONObject().put("customid", "13").put("name", "Shoes"));
		// 24 copies of the first good with ids 130 to 1323: n 0-17 become category 11, 18 and 19
		// category 12, and 20 to 23 category 13.
		for (int n = 0; n < 24; n++)
			goods.put(new JSONObject(goods.getJSONObject(0).toString()).put("goodsid", "13" + n).put("customid", n < 18 ? "11" : n < 20 ? "12" : "13"));
		ReflectionHelpers.setField(StartApp.server, "data", more);

		Intent i = new Intent(RuntimeEnvironment.getApplication(), GoodsWaterFall.class)
				.putExtra("position", 0).putExtra("shopid", "1").putExtra("shopname", "Pearl Fashion");
		GoodsWaterFall a = Robolectric.buildActivity(GoodsWaterFall.class, i).setup().get();
		ViewGroup columns = a.findViewById(R.id.waterfall_container);
		Gallery categories = a.findViewById(R.id.stools);
		// Three categories, and the first page shows 18 goods, all of category 11.
		assertTrue(StartApp.idleUntil(() -> categories.getCount() == 3 && shows(a, 18, "11")));
		assertEquals(0, categories.getSelectedItemPosition());
		assertEquals(2, columns.getChildCount());
		assertTrue(StartApp.texts(categories).contains("[Trousers]"));
		Gallery banner = a.findViewById(R.id.listGallery); // the shop's two promotions, moved on by the timer
		// Two promotions, and the selection has already moved to index 1, so the timer is running.
		assertTrue(StartApp.idleUntil(() -> banner.getCount() == 2 && banner.getSelectedItemPosition() == 1));

		// Layout gives the columns a real height, so scrolling by that height reaches the bottom
		// and the next page is fetched.
		StartApp.layout(a);
		LazyScrollView scroll = a.findViewById(R.id.waterfall_scroll);
		scroll.scrollTo(0, columns.getHeight());
		// The second page adds the last 2 category-11 goods: 20 in all.
		assertTrue(StartApp.idleUntil(() -> shows(a, 20, "11")));

		// Selecting gallery item 1 switches to category 12, replacing the list with its 4 goods.
		categories.setSelection(1);
		assertTrue(StartApp.idleUntil(() -> shows(a, 4, "12")
				&& StartApp.texts(((ViewGroup) columns.getChildAt(0)).getChildAt(0)).length() > 0));
		assertEquals("[Blue denim jeans] [159.00] [Hot] ", StartApp.texts(((ViewGroup) columns.getChildAt(0)).getChildAt(0)));

		((ViewGroup) columns.getChildAt(1)).getChildAt(0).performClick();
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(goodsDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, detail.getIntExtra("position", -1));
		assertEquals("12", detail.getStringExtra("customid"));
		// The shared iq_common.list holds the shown goods in the order the detail screen's
		// position refers to.
		assertEquals("Linen trousers", iq_common.list.get(1).goodsname);
	}

	private static ActivityController<GoodsWaterFall> shop(String id) {
		// No position extra here, unlike the advert path in shopGoodsByCategory.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), GoodsWaterFall.class).putExtra("shopid", id).putExtra("shopname", "Pearl Fashion");
		return Robolectric.buildActivity(GoodsWaterFall.class, i).setup();
	}

	/** Shop 1 without categories (so no category reload follows the first page), with extra goods added. */
	private void withoutCategories(int extra) throws Exception {
		JSONObject none = new JSONObject(data.toString());
		// An empty array, so the category gallery has nothing to show.
		none.getJSONArray("shops").getJSONObject(0).put("categories", new JSONArray());
		JSONArray goods = none.getJSONArray("goods");
		for (int n = 0; n < extra; n++)
			goods.put(new JSONObject(goods.getJSONObject(0).toString()).put("goodsid", "13" + n));
		ReflectionHelpers.setField(StartApp.server, "data", none);
	}

	/** Reload tapped twice in a row: the second tap comes while the first reload is loading, and the page is shown once. */
	@Test
	public void reloadWhileLoading() throws Exception {
		withoutCategories(0);
		GoodsWaterFall a = shop("1").get();
		// The banner is asked for after the first page, so two promotions mean the first page is
		// in.
		Gallery banner = a.findViewById(R.id.listGallery); // asked for after the first page
		assertTrue(StartApp.idleUntil(() -> banner.getCount() == 2));
		a.findViewById(R.id.title_reload).performClick();
		a.findViewById(R.id.title_reload).performClick();
		assertTrue(StartApp.idleUntil(() -> a.goodslist.size() >= 4));
		int[] n = { 0 };
		// 41 idle passes just to give a late page time to arrive; the result is ignored.
		StartApp.idleUntil(() -> ++n[0] > 40); // time for a second page to come in as well
		// Four goods, drawn once, in both the list and the cells.
		assertEquals(4, a.goodslist.size());
		assertEquals(4, cells(a.findViewById(R.id.waterfall_container)));
	}

	/** Leaving the screen stops the banner's timer. */
	@Test
	public void leavingStopsBannerTimer() {
		ActivityController<GoodsWaterFall> c = shop("1");
		Gallery banner = c.get().findViewById(R.id.listGallery);
		assertTrue(StartApp.idleUntil(() -> banner.getCount() == 2));
		c.pause().stop().destroy();
		// java.util.Timer throws IllegalStateException when scheduling on a cancelled timer, so
		// this proves destroy cancelled bannerTimer.
		assertThrows(IllegalStateException.class, () -> c.get().bannerTimer.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 0));
	}

	/** A saved shop the server no longer knows: unticking it fails once, and the box is ticked again. */
	@Test
	public void failedRemovalIsNotRepeated() {
		BranchUser saved = new BranchUser();
		saved.shopid = "99";
		saved.shopname = "Closed shop";
		// Shop 99 is saved locally but unknown to the server, so opening it shows the no-result
		// toast.
		new DBBranchUser(RuntimeEnvironment.getApplication()).updateData(saved);
		GoodsWaterFall a = shop("99").get();
		CheckBox box = a.findViewById(R.id.checkBox1);
		assertTrue(StartApp.idleUntil(() -> ShadowToast.showedToast(a.getString(R.string.noresult))));
		// Toasts are counted from here so only those caused by unticking are compared.
		int before = ShadowToast.shownToastCount();
		box.performClick();
		assertTrue(StartApp.idleUntil(() -> ShadowToast.shownToastCount() > before));
		int[] n = { 0 };
		StartApp.idleUntil(() -> ++n[0] > 40); // time for a repeated request to fail as well
		// Exactly one more toast: the failed removal was not sent again.
		assertEquals(before + 1, ShadowToast.shownToastCount());
		assertTrue(box.isChecked());
		// After the failure the local row is kept as well as the tick.
		assertTrue(new DBBranchUser(a).exist("99"));
	}

	/** A shop without categories: scrolling its goods works. */
	@Test
	public void shopWithoutCategoriesScrolls() throws Exception {
		// 8 extra goods on top of shop 1's own give the 12 cells waited for below.
		withoutCategories(8);
		GoodsWaterFall a = shop("1").get();
		ViewGroup columns = a.findViewById(R.id.waterfall_container);
		// The tools bar is shown at first.
		assertTrue(StartApp.idleUntil(() -> cells(columns) == 12 && a.findViewById(R.id.tools).getVisibility() == View.VISIBLE));
		StartApp.layout(a);
		LazyScrollView scroll = a.findViewById(R.id.waterfall_scroll);
		scroll.scrollTo(0, 200);
		// The scroll lands where asked, and scrolling down hides the tools bar.
		assertEquals(200, scroll.getScrollY());
		assertEquals(View.GONE, a.findViewById(R.id.tools).getVisibility());
	}
}
