/*
 * Exercises the brand walls BrandsWaterFall, AddFavBrandsWaterFall and FavBrandsWaterFall against
 * the test server: paging, opening a shop, toggling and deleting favourites, and reloading
 * pictures. Each test gets a fresh phone id and a DBBranchUser handle, and keeps the server's data
 * JSON so a test can swap in an edited copy that restoreData puts back. settle() and whileBusy()
 * control when queued AsyncTasks run, so taps and bottom-reached events can land while a load is
 * still pending and the test can then check that each page or change happened once. tiles() walks
 * the window's views to find the visible tiles a test taps and inspects.
 */
package com.torveto.waterfall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import com.torveto.R;
import com.torveto.db.DBBranchUser;
import com.torveto.entity.BranchUser;
import com.torveto.entity.Common;
import com.torveto.entity.TbPhoneUser;
import com.torveto.gridWall.GoodsWaterFall2;
import com.torveto.activity.BrandShopListsTest;
import com.torveto.start.StartApp;
import com.torveto.util.Global;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 9-11: the brand walls, all shops, my favourite shops and the favourite picker. */
@RunWith(RobolectricTestRunner.class)
public class BrandWallsTest {
	/**
	 * Unique to each test, so server favourites left by one test never show in another.
	 */
	String phone;
	DBBranchUser db;
	/**
	 * The server's own data object; tests replace it with edited copies instead of changing it,
	 * and it is put back after each test.
	 */
	JSONObject data;

	@Before
	public void newUser() {
		StartApp.useServer();
		// nanoTime makes the IMEI, and with it the phone id, different for every test.
		phone = Common.GetPhoneId("imei-" + System.nanoTime(), "1", "1");
		((Global) RuntimeEnvironment.getApplication()).setPhoneId(phone);
		db = new DBBranchUser(RuntimeEnvironment.getApplication());
		data = ReflectionHelpers.getField(StartApp.server, "data");
	}

	@After
	public void restoreData() {
		ReflectionHelpers.setField(StartApp.server, "data", data);
	}

	/** For one test the server has 61 shops, copies of shop 3 from id 100 on; returns their ids. */
	JSONArray moreShops() throws Exception {
		// A deep copy through a JSON string round trip, so edits never reach the kept original.
		JSONObject more = new JSONObject(data.toString());
		JSONArray shops = more.getJSONArray("shops"), ids = new JSONArray();
		// Adds 58 copies of the shop at index 2 with ids 100 to 157; with the three shops already
		// there that makes 61.
		for (int n = 100; n < 158; n++)
			shops.put(new JSONObject(shops.getJSONObject(2).toString()).put("shopid", "" + n));
		// Every shop, the originals included, is listed with action 0 in the form AddFaveShops
		// takes.
		for (int i = 0; i < shops.length(); i++)
			ids.put(new JSONObject().put("targetid", shops.getJSONObject(i).getString("shopid")).put("action", 0));
		ReflectionHelpers.setField(StartApp.server, "data", more);
		return ids;
	}

	/** Runs every AsyncTask queued so far and then what they posted back. */
	static void settle() {
		AtomicBoolean done = new AtomicBoolean();
		// AsyncTask.execute queues on the serial executor, so this marker runs only after every
		// task queued before it.
		AsyncTask.execute(() -> done.set(true));
		assertTrue(StartApp.idleUntil(done::get));
		// One more idleUntil whose condition is true at once gives the main thread a turn at what
		// those tasks posted; its result is ignored.
		StartApp.idleUntil(() -> true);
	}

	/** Runs the taps while the AsyncTask worker is still busy with an earlier task, then settles. */
	static void whileBusy(Runnable taps) {
		// The worker is held until the latch is counted down, so tasks the taps queue cannot start
		// before all taps are done.
		CountDownLatch busy = BrandShopListsTest.holdWorker();
		taps.run();
		// The latch is released before settling; otherwise the marker task could never run and
		// settle's wait would fail.
		busy.countDown();
		settle();
	}

	/** The wall's scroll view reaches the bottom twice before its fetch of the next page runs. */
	static void bottomTwice(Activity a) {
		// The listener is taken from the view's private field and called directly, as if the view
		// had reached the bottom, with no layout or scrolling needed.
		LazyScrollView.OnScrollListener l = ReflectionHelpers.getField(a.findViewById(R.id.waterfall_scroll), "onScrollListener");
		whileBusy(() -> {
			l.onBottom();
			l.onBottom();
		});
	}

	/**
	 * Counts unique shop ids; comparing this with the list size shows whether a page was added
	 * twice.
	 */
	static int distinct(List<BranchUser> shops) {
		HashSet<String> ids = new HashSet<>();
		for (BranchUser b : shops)
			ids.add(b.shopid);
		return ids.size();
	}

	static <T extends View> List<T> tiles(Activity a, Class<T> type) {
		List<T> out = new ArrayList<>();
		collect(a.getWindow().getDecorView(), type, out);
		return out;
	}

	static <T extends View> void collect(View v, Class<T> type, List<T> out) {
		// Only visible views are collected, but children are still walked when their parent is
		// hidden.
		if (type.isInstance(v) && v.getVisibility() == View.VISIBLE)
			out.add(type.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), type, out);
	}

	@Test
	public void brandsWallOpensAShopsGoods() {
		BrandsWaterFall a = Robolectric.buildActivity(BrandsWaterFall.class).setup().get();
		// The default data has three shops, so three tiles mean the first load is done.
		assertTrue(StartApp.idleUntil(() -> tiles(a, Brand_FlowView.class).size() == 3));
		Brand_FlowView first = tiles(a, Brand_FlowView.class).get(0);
		assertTrue(StartApp.idleUntil(() -> first.bitmap != null));
		first.performClick();
		Intent goods = shadowOf(a).getNextStartedActivity();
		assertEquals(GoodsWaterFall2.class.getName(), goods.getComponent().getClassName());
		// The tap starts GoodsWaterFall2 for the tile's own shop id.
		assertEquals(first.getFlowTag().getShopid(), goods.getStringExtra("shopid"));
	}

	/** Reload tapped twice while the first page loads shows that page once; the next page is fetched once. */
	@Test
	public void brandsWallLoadsEachPageOnce() throws Exception {
		moreShops();
		BrandsWaterFall a = Robolectric.buildActivity(BrandsWaterFall.class).setup().get();
		// Both taps land before any queued task has run.
		a.findViewById(R.id.title_reload).performClick();
		a.findViewById(R.id.title_reload).performClick();
		settle();
		// Pages hold 30 shops, so with 61 on the server only the first page is in after the double
		// reload.
		assertEquals(30, a.branchUserList.size());
		assertEquals(30, tiles(a, Brand_FlowView.class).size());
		bottomTwice(a);
		// Two bottom events must bring exactly one more page: 60 shops, none twice.
		assertEquals(60, distinct(a.branchUserList));
		assertEquals(60, a.branchUserList.size());
	}

	/** The favourite walls fetch the next page once when the bottom is reached twice. */
	@Test
	public void favWallsFetchTheNextPageOnce() throws Exception {
		// All 61 shops become favourites, enough for more than one page on either wall.
		TbPhoneUser.AddFaveShops(phone, "1", moreShops());
		AddFavBrandsWaterFall add = Robolectric.buildActivity(AddFavBrandsWaterFall.class).setup().get();
		settle();
		bottomTwice(add);
		// 40 distinct shops and a list of 40 mean these walls added one more page of 20, not two.
		assertEquals(40, distinct(add.branchUserList));
		assertEquals(40, add.branchUserList.size());
		FavBrandsWaterFall fav = Robolectric.buildActivity(FavBrandsWaterFall.class).setup().get();
		settle();
		bottomTwice(fav);
		assertEquals(40, distinct(fav.branchUserList));
		assertEquals(40, fav.branchUserList.size());
	}

	/** After the screen was paused and resumed its tiles hold live bitmaps again. */
	@Test
	public void addFavWallReloadsPicturesAfterPause() {
		ActivityController<AddFavBrandsWaterFall> c = Robolectric.buildActivity(AddFavBrandsWaterFall.class).setup();
		assertTrue(StartApp.idleUntil(() -> tiles(c.get(), AddFav_Brand_FlowView_WithText.class).size() == 3
				&& tiles(c.get(), AddFav_Brand_FlowView_WithText.class).stream().allMatch(t -> t.bitmap != null)));
		// Pausing and resuming must leave every tile with a bitmap that is present and not
		// recycled.
		c.pause().resume();
		assertTrue(StartApp.idleUntil(() -> tiles(c.get(), AddFav_Brand_FlowView_WithText.class).stream()
				.allMatch(t -> t.bitmap != null && !t.bitmap.isRecycled())));
	}

	/** Two shops tapped in quick succession are both added on the server. */
	@Test
	public void addFavWallAddsTwoQuickTaps() {
		AddFavBrandsWaterFall a = Robolectric.buildActivity(AddFavBrandsWaterFall.class).setup().get();
		assertTrue(StartApp.idleUntil(() -> tiles(a, AddFav_Brand_FlowView_WithText.class).size() == 3));
		List<AddFav_Brand_FlowView_WithText> t = tiles(a, AddFav_Brand_FlowView_WithText.class);
		whileBusy(() -> {
			t.get(0).performClick();
			t.get(1).performClick();
		});
		// Both tapped shops, and no others, are favourites on the server afterwards.
		assertEquals(List.of("1", "2"), BrandShopListsTest.serverFavs(phone));
	}

	@Test
	public void addFavWallTogglesMarksOnServerAndTable() throws Exception {
		// Shop 2 starts as a favourite both on the server and in the local table, so its tile
		// shows the mark and shop 1's does not.
		TbPhoneUser.AddFaveShops(phone, "1", new JSONArray("[{targetid:'2',action:0}]"));
		BranchUser tea = new BranchUser();
		tea.shopid = "2";
		db.updateData(tea);
		AddFavBrandsWaterFall a = Robolectric.buildActivity(AddFavBrandsWaterFall.class).setup().get();
		assertTrue(StartApp.idleUntil(() -> tiles(a, AddFav_Brand_FlowView_WithText.class).size() == 3));
		List<AddFav_Brand_FlowView_WithText> t = tiles(a, AddFav_Brand_FlowView_WithText.class);
		assertEquals(View.GONE, t.get(0).markview.getVisibility());
		assertEquals(View.VISIBLE, t.get(1).markview.getVisibility());

		t.get(0).performClick();
		// Each tap toggles the server favourite; the next tap waits until the server reflects this
		// one.
		assertTrue(StartApp.idleUntil(() -> BrandShopListsTest.serverFavs(phone).contains("1")));
		t.get(1).performClick();
		assertTrue(StartApp.idleUntil(() -> !BrandShopListsTest.serverFavs(phone).contains("2")));
		assertEquals(View.VISIBLE, t.get(0).markview.getVisibility());
		assertEquals(View.GONE, t.get(1).markview.getVisibility());
		// The local table follows the server: shop 1 added, shop 2 removed.
		assertTrue(db.exist("1"));
		assertFalse(db.exist("2"));

		a.findViewById(R.id.title_back_done).performClick();
		assertTrue(a.isFinishing());
		// The done button returns result code 1, the code the favourite wall is given below.
		assertEquals(1, shadowOf(a).getResultCode());
	}

	@Test
	public void favWallDeletesAndAddsThroughThePicker() throws Exception {
		FavBrandsWaterFall a = Robolectric.buildActivity(FavBrandsWaterFall.class).setup().get();
		assertTrue(StartApp.idleUntil(() -> a.findViewById(R.id.addlayout).getVisibility() == View.VISIBLE));
		// The favourites are added on the server directly rather than through the picker.
		TbPhoneUser.AddFaveShops(phone, "1", new JSONArray("[{targetid:'1',action:0},{targetid:'3',action:0}]"));

		a.findViewById(R.id.addmorebtn).performClick();
		ShadowActivity.IntentForResult add = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(AddFavBrandsWaterFall.class.getName(), add.intent.getComponent().getClassName());
		// Result code 1 from the picker makes the wall load again and show the two new favourites.
		shadowOf(a).receiveResult(add.intent, 1, new Intent());
		assertTrue(StartApp.idleUntil(() -> tiles(a, Brand_FlowView_WithText.class).size() == 2
				&& tiles(a, Brand_FlowView_WithText.class).get(1).bitmap != null));
		// The reload also writes both shops into the local table.
		assertTrue(db.exist("1") && db.exist("3"));

		// Enters delete mode, which gives each tile its own delete button.
		a.findViewById(R.id.delbtn).performClick();
		Brand_FlowView_WithText first = tiles(a, Brand_FlowView_WithText.class).get(0);
		String shop = first.getFlowTag().getShopid();
		first.delbtn.performClick();
		assertTrue(StartApp.idleUntil(() -> !db.exist(shop)));
		// Only one favourite is left on the server, and it is not the deleted shop.
		assertEquals(1, BrandShopListsTest.serverFavs(phone).size());
		assertFalse(BrandShopListsTest.serverFavs(phone).contains(shop));
		// Leaving delete mode, the wall is expected to show just the remaining tile.
		a.findViewById(R.id.okbtn).performClick();
		assertTrue(StartApp.idleUntil(() -> tiles(a, Brand_FlowView_WithText.class).size() == 1));
		tiles(a, Brand_FlowView_WithText.class).get(0).performClick();
		// Tapping the remaining tile opens the shop still favoured on the server.
		assertEquals(BrandShopListsTest.serverFavs(phone).get(0), shadowOf(a).getNextStartedActivity().getStringExtra("shopid"));
	}

	/** Two tiles deleted in quick succession: each delete removes its own shop. */
	@Test
	public void favWallDeletesTwoQuickTaps() throws Exception {
		TbPhoneUser.AddFaveShops(phone, "1", new JSONArray("[{targetid:'1',action:0},{targetid:'2',action:0},{targetid:'3',action:0}]"));
		FavBrandsWaterFall a = Robolectric.buildActivity(FavBrandsWaterFall.class).setup().get();
		// The private iviews map is read by reflection; the tests expect one entry per tile whose
		// picture loaded, three here and two when a picture is missing.
		assertTrue(StartApp.idleUntil(() -> ReflectionHelpers.<java.util.Map<?, ?>>getField(a, "iviews").size() == 3));
		a.findViewById(R.id.delbtn).performClick();
		List<Brand_FlowView_WithText> t = tiles(a, Brand_FlowView_WithText.class);
		whileBusy(() -> {
			t.get(0).delbtn.performClick();
			t.get(1).delbtn.performClick();
		});
		// Each delete removed its own shop, so only the third tile's shop is left on the server.
		assertEquals(List.of(t.get(2).getFlowTag().getShopid()), BrandShopListsTest.serverFavs(phone));
		assertFalse(db.exist(t.get(0).getFlowTag().getShopid()) || db.exist(t.get(1).getFlowTag().getShopid()));
	}

	/** Delete mode with a favourite shop whose picture does not load: the other tiles get their delete buttons. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void favWallDeleteModeWithAMissingPicture() throws Exception {
		// The shop at index 1 gets an image path the test server has no picture for.
		JSONObject more = new JSONObject(data.toString());
		more.getJSONArray("shops").getJSONObject(1).put("imageurl", "img?p=none.png");
		ReflectionHelpers.setField(StartApp.server, "data", more);
		TbPhoneUser.AddFaveShops(phone, "1", new JSONArray("[{targetid:'1',action:0},{targetid:'2',action:0},{targetid:'3',action:0}]"));
		FavBrandsWaterFall a = Robolectric.buildActivity(FavBrandsWaterFall.class).setup().get();
		assertTrue(StartApp.idleUntil(() -> ReflectionHelpers.<java.util.Map<?, ?>>getField(a, "iviews").size() == 2));
		a.findViewById(R.id.delbtn).performClick();
		List<Brand_FlowView_WithText> t = tiles(a, Brand_FlowView_WithText.class);
		// The third tile, after the tile without a picture, is shop 3 and still gets its delete
		// button.
		assertEquals("3", t.get(2).getFlowTag().getShopid());
		assertEquals(View.VISIBLE, t.get(2).delbtn.getVisibility());
		a.findViewById(R.id.okbtn).performClick();
		// Pressing ok hides that button again.
		assertEquals(View.GONE, t.get(2).delbtn.getVisibility());
	}
}
