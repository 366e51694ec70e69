package com.torveto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torveto.R;
import com.torveto.adapter.GoodsList_GalleryCellAdapter;
import com.torveto.db.DBBranchUser;
import com.torveto.entity.BranchUser;
import com.torveto.entity.Common;
import com.torveto.entity.Goods;
import com.torveto.entity.TbPhoneUser;
import com.torveto.gridWall.GoodsWaterFall2;
import com.torveto.service.Relay;
import com.torveto.start.StartApp;
import com.torveto.util.Global;
import com.torveto.util.iq_common;
import com.torveto.waterfall.BrandsWaterFall;
import com.torveto.waterfall.GoodsWaterFall;
import com.torveto.widget.HorizontialListView;
import com.torveto.widget.myGallery;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 8 and 12-15: the shop lists with goods strips, AddFav and the two containers. */
@RunWith(RobolectricTestRunner.class)
public class BrandShopListsTest {
	Global global;
	String phone;

	@Before
	public void newUser() throws Exception {
		StartApp.useServer();
		StartApp.allowActivityGroup();
		global = (Global) RuntimeEnvironment.getApplication();
		phone = Common.GetPhoneId("imei-" + System.nanoTime(), "1", "1");
		global.setPhoneId(phone);
	}

	/** The shop ids the server keeps as this phone's favourites. */
	public static List<String> serverFavs(String phone) {
		List<String> ids = new ArrayList<>();
		for (BranchUser b : BranchUser.getFavShopsList(phone, "1", 1, 10))
			ids.add(b.shopid);
		return ids;
	}

	/** The row the list shows at position 0 once laid out, after every queued AsyncTask has posted back. */
	static View firstRow(Activity a, String shop) {
		java.util.concurrent.CountDownLatch queued = new java.util.concurrent.CountDownLatch(1);
		android.os.AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
		StartApp.idleUntil(() -> queued.getCount() == 0);
		assertTrue(shop, StartApp.idleUntil(() -> {
			StartApp.layout(a);
			View r = iq_common.GoodsListAdapter_viewMap.get(0);
			return r != null && StartApp.texts(r).contains("[" + shop + "]");
		}));
		return iq_common.GoodsListAdapter_viewMap.get(0);
	}

	@Test
	public void showallHomeListSortsAndOpensFromRowsAndAds() throws Exception {
		Intent start = new Intent(global, showall_home_list.class).putExtra("sorttype", 3);
		showall_home_list a = Robolectric.buildActivity(showall_home_list.class, start).setup().get();
		View row = firstRow(a, "Canton Tea House");
		assertTrue(StartApp.idleUntil(() -> StartApp.texts(row).contains("[250 g oolong tea]")));

		row.findViewById(R.id.favbtn).performClick();
		DBBranchUser db = new DBBranchUser(a);
		assertTrue(StartApp.idleUntil(() -> db.exist("2")));
		assertEquals(List.of("2"), serverFavs(phone));

		row.findViewById(R.id.infobtn).performClick();
		PopupWindow info = shadowOf(global).getLatestPopupWindow();
		assertTrue(StartApp.idleUntil(() -> StartApp.texts(info.getContentView()).contains("[Canton Tea House online store]")));
		info.getContentView().findViewById(R.id.shopbtn).performClick();
		assertTrue(shadowOf(a).getNextStartedActivity().getStringExtra("urlStr").endsWith("/buy?shopid=2"));

		HorizontialListView strip = row.findViewById(R.id.horizontal_list);
		strip.performItemClick(strip.getChildAt(0), 0, 0);
		Intent goods = shadowOf(a).getNextStartedActivity();
		assertEquals(GoodsWaterFall2.class.getName(), goods.getComponent().getClassName());
		assertEquals("2", goods.getStringExtra("shopid"));

		myGallery ads = a.findViewById(R.id.listGallery);
		assertTrue(StartApp.idleUntil(() -> ads.getCount() == 4));
		Class<?>[] opens = { GoodsWaterFall.class, goodsDetail.class, magazine_content_list.class, WebViewActivity.class };
		for (int i = 0; i < 4; i++) {
			ads.performItemClick(null, i, 0);
			assertEquals(opens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}

		refreshAfterAdsShown(a, R.id.rightbtn);
		firstRow(a, "Riverside Digital");
		assertEquals(4, ads.getAdapter().getCount());
		assertEquals(View.VISIBLE, ads.getVisibility());
		refreshAfterAdsShown(a, R.id.title_reload);
		firstRow(a, "Riverside Digital");
		assertEquals(4, ads.getAdapter().getCount());
	}

	/**
	 * Loads held behind the worker until released: two taps on "load more" while page 2 is
	 * loading, then a reload while page 3 is. Known gap: the second tap raised the page again and
	 * page 2 was never asked for; the page 3 load asked for page 1 by then and listed it twice.
	 */
	@Test
	public void showallHomeListAddsEachPageOnce() throws Exception {
		String pageSize = iq_common.pageSize;
		iq_common.pageSize = "1";
		try {
			Intent start = new Intent(global, showall_home_list.class).putExtra("sorttype", 3);
			showall_home_list a = Robolectric.buildActivity(showall_home_list.class, start).setup().get();
			firstRow(a, BranchUser.listShop("", 1, 1, 3).get(0).shopname);
			CountDownLatch hold = holdWorker();
			View more = ReflectionHelpers.getField(a.homelistview, "mFooter");
			more.performClick();
			more.performClick();
			hold.countDown();
			assertTrue(StartApp.idleUntil(() -> a.goodslistadapter.getCount() == 2));
			firstRow(a, a.listBranchUser.get(0).shopname);
			assertEquals(2, a.goodslistadapter.getCount());
			assertEquals(BranchUser.listShop("", 2, 1, 3).get(0).shopid, a.listBranchUser.get(1).shopid);

			hold = holdWorker();
			more.performClick();
			a.findViewById(R.id.title_reload).performClick();
			hold.countDown();
			firstRow(a, BranchUser.listShop("", 1, 1, 3).get(0).shopname);
			assertEquals(1, a.goodslistadapter.getCount());
		} finally {
			iq_common.pageSize = pageSize;
		}
	}

	/**
	 * Taps a sort or reload button, which asks for the ads twice (with the refresh and with page 1).
	 * The worker is held until the first answer has set the gallery's adapter, and the next frame
	 * comes after the second request has run, as it may on a device.
	 * Known gap: that request emptied the list the new adapter held, and the layout threw.
	 */
	private static void refreshAfterAdsShown(Activity a, int button) throws Exception {
		myGallery ads = a.findViewById(R.id.listGallery);
		Object shown = ads.getAdapter();
		a.findViewById(button).performClick();
		CountDownLatch hold = holdWorker();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		for (int i = 0; ads.getAdapter() == shown && i < 1000; i++) {
			if (main.isIdle())
				Thread.sleep(10);
			else
				main.runOneTask();
		}
		assertNotSame(shown, ads.getAdapter());
		hold.countDown();
		CountDownLatch asked = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(asked::countDown);
		assertTrue(asked.await(10, TimeUnit.SECONDS));
	}

	/** A row's goods strip answered with a two-character error code shows the server error. */
	@Test
	public void aShortErrorReplyToAGoodsStripShowsTheServerError() throws Exception {
		Relay relay = new Relay();
		try {
			relay.answers.put("list_Goods", "00");
			ActivityController<showall_home_list> c = Robolectric.buildActivity(showall_home_list.class, new Intent(global, showall_home_list.class).putExtra("sorttype", 3)).setup();
			assertTrue(StartApp.idleUntil(() -> {
				StartApp.layout(c.get());
				return global.getString(R.string.alert_ServerErr).equals(ShadowToast.getTextOfLatestToast());
			}));
			c.pause().stop().destroy(); // its list lays out no more rows into the shared row map
		} finally {
			relay.stop();
		}
	}

	/** Known gap: page 1 was asked in getview() and again in onResume(), listing every shop twice. */
	@Test
	public void homeListShowsEachFavouriteOnceAndRemindsToAdd() throws Exception {
		TbPhoneUser.AddFaveShops(phone, "1", new JSONArray("[{targetid:'3',action:0}]"));
		home_list h = Robolectric.buildActivity(home_list.class).setup().get();
		firstRow(h, "Riverside Digital");
		assertEquals(1, h.goodslistadapter.getCount());
		assertTrue(new DBBranchUser(h).exist("3"));
		assertEquals("img?p=shop3.png", new DBBranchUser(h).getList("3").imageurl);
		assertTrue(global.isWasShowAddshopsRemind());
		assertTrue(shadowOf(global).getLatestPopupWindow().isShowing());

		h.findViewById(R.id.addfav).performClick();
		assertEquals(AddFav.class.getName(), shadowOf(h).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/**
	 * Loads held behind the worker until released: a reload while page 1 is loading, then two taps
	 * on "load more" while page 2 is. Known gap: both page-1 loads were added, listing each shop
	 * twice; the second tap raised the page again, and page 2 was never asked for.
	 */
	@Test
	public void homeListAddsEachPageOnce() throws Exception {
		TbPhoneUser.AddFaveShops(phone, "1", new JSONArray("[{targetid:'1',action:0},{targetid:'2',action:0},{targetid:'3',action:0}]"));
		String pageSize = iq_common.pageSize;
		iq_common.pageSize = "1";
		try {
			CountDownLatch hold = holdWorker();
			home_list h = Robolectric.buildActivity(home_list.class).setup().get();
			h.findViewById(R.id.title_reload).performClick();
			hold.countDown();
			assertTrue(StartApp.idleUntil(() -> h.goodslistadapter != null));
			firstRow(h, h.listBranchUser.get(0).shopname);
			assertEquals(1, h.goodslistadapter.getCount());

			hold = holdWorker();
			View more = ReflectionHelpers.getField(h.homelistview, "mFooter");
			more.performClick();
			more.performClick();
			hold.countDown();
			assertTrue(StartApp.idleUntil(() -> h.goodslistadapter.getCount() == 2));
			firstRow(h, h.listBranchUser.get(0).shopname);
			assertEquals(2, h.goodslistadapter.getCount());
			assertEquals(BranchUser.getFavShopsList(phone, "1", 2, 1).get(0).shopid, h.listBranchUser.get(1).shopid);
		} finally {
			iq_common.pageSize = pageSize;
		}
	}

	/** Holds the AsyncTask worker until the latch is counted down, so loads made meanwhile wait. */
	public static CountDownLatch holdWorker() {
		CountDownLatch hold = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
			}
		});
		return hold;
	}

	@Test
	public void addFavSavesTogglesInOneBatch() throws Exception {
		TbPhoneUser.AddFaveShops(phone, "1", new JSONArray("[{targetid:'3',action:0}]"));
		BranchUser riverside = new BranchUser();
		riverside.shopid = "3";
		DBBranchUser db = new DBBranchUser(global);
		db.updateData(riverside);

		AddFav f = Robolectric.buildActivity(AddFav.class).setup().get();
		android.widget.ListView list = f.findViewById(R.id.addfavlistview);
		assertTrue(StartApp.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4));
		StartApp.layout(f);
		list.performItemClick(list.getChildAt(0), 0, 0);
		list.performItemClick(list.getChildAt(2), 2, 0);
		StartApp.idleUntil(() -> false);
		f.findViewById(R.id.saveFavBtn).performClick();
		assertTrue(StartApp.idleUntil(f::isFinishing));
		assertEquals(List.of("1"), serverFavs(phone));
		assertTrue(db.exist("1"));
		assertFalse(db.exist("3"));

		AddFav g = Robolectric.buildActivity(AddFav.class).setup().get();
		android.widget.ListView found = g.findViewById(R.id.addfavlistview);
		assertTrue(StartApp.idleUntil(() -> found.getAdapter() != null && found.getAdapter().getCount() == 4));
		((TextView) g.findViewById(R.id.autoCompleteTextView1)).setText("tea");
		g.findViewById(R.id.searchBtn).performClick();
		assertTrue(StartApp.idleUntil(() -> found.getAdapter() != null && found.getAdapter().getCount() == 2));
		StartApp.layout(g);
		assertTrue(StartApp.texts(found).contains("[Canton Tea House]"));
	}

	/** AddFav: a tap on the footer row, a toggle kept over a reload, and a save the server never gets. */
	@Test
	public void addFavKeepsTogglesUntilSaved() {
		AddFav f = Robolectric.buildActivity(AddFav.class).setup().get();
		android.widget.ListView list = f.findViewById(R.id.addfavlistview);
		assertTrue(StartApp.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4));
		StartApp.layout(f);
		list.performItemClick(list.getChildAt(3), 3, 0);
		assertEquals(View.VISIBLE, list.getVisibility());

		list.performItemClick(list.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		String shop = f.branchUserList.get(0).shopid;
		f.findViewById(R.id.title_reload).performClick();
		assertTrue(StartApp.idleUntil(() -> f.branchUserList.size() == 3));
		assertTrue(f.branchUserList.get(0).shopid.equals(shop) && f.branchUserList.get(0).isFaved);

		iq_common.subweb = "127.0.0.1:1"; // nothing listens there
		f.findViewById(R.id.saveFavBtn).performClick();
		assertTrue(StartApp.idleUntil(() -> f.getString(R.string.faverror).equals(ShadowToast.getTextOfLatestToast())));
		StartApp.useServer();
		assertFalse(f.isFinishing());
		assertFalse(new DBBranchUser(f).exist(shop));
	}

	@Test
	public void userFavListSwitchesToFavouriteShops() throws Exception {
		TbPhoneUser.AddFaveShops(phone, "1", new JSONArray("[{targetid:'1',action:0}]"));
		userFavList u = Robolectric.buildActivity(userFavList.class).setup().get();
		assertEquals(GoodsWaterFall.class, u.getLocalActivityManager().getCurrentActivity().getClass());
		u.findViewById(R.id.rightbtn).performClick();
		Activity shops = u.getLocalActivityManager().getCurrentActivity();
		assertEquals(home_list.class, shops.getClass());
		firstRow(u, "Pearl Fashion");
		assertEquals(1, ((home_list) shops).goodslistadapter.getCount());
		assertEquals(View.VISIBLE, u.findViewById(R.id.addfav).getVisibility());
	}

	/** Known gap: a strip cell bound again to an item without a discount kept the old discount and the struck brief. */
	@Test
	public void stripCellBoundAgainDropsTheOldDiscount() {
		Goods sale = new Goods(), plain = new Goods();
		sale.goodsbrief = "White cotton shirt";
		sale.YouHuiICode = "89.00";
		plain.goodsbrief = "Warm wool sweater";
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		GoodsList_GalleryCellAdapter cells = new GoodsList_GalleryCellAdapter(a, new ArrayList<>(List.of(sale, plain)), "1", "Pearl Fashion", 0);
		View cell = cells.getView(1, cells.getView(0, null, null), null);
		assertEquals("", ((TextView) cell.findViewById(R.id.goodsyouhui)).getText().toString());
		TextView brief = cell.findViewById(R.id.goodsbrief);
		assertEquals("Warm wool sweater", brief.getText().toString());
		assertEquals(0, brief.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
		assertEquals(Color.WHITE, brief.getCurrentTextColor());
	}

	/** The newest list and the reload button used to keep the rows of the list shown before. */
	@Test
	public void brandListComposerSwitchesListsAndReloads() {
		brandList b = Robolectric.buildActivity(brandList.class).setup().get();
		firstRow(b, "Canton Tea House");
		b.findViewById(R.id.composer_buttons_show_hide_button).performClick();
		b.findViewById(R.id.composer_button_2).performClick();
		assertEquals(BrandsWaterFall.class, b.getLocalActivityManager().getCurrentActivity().getClass());
		b.findViewById(R.id.composer_button_3).performClick();
		assertEquals("最新店铺", ((TextView) b.findViewById(R.id.title)).getText().toString());
		firstRow(b, "Riverside Digital");

		Activity shown = b.getLocalActivityManager().getCurrentActivity();
		b.findViewById(R.id.title_reload).performClick();
		assertNotSame(shown, b.getLocalActivityManager().getCurrentActivity());
		firstRow(b, "Riverside Digital");
	}
}
