/*
 * Exercises GoodsWaterFall2, the goods grid, in shop, all-goods and favourite-goods modes under
 * Robolectric against the test server. open builds the activity from intent extras and waits until
 * the grid's adapter holds at least one item. shop returns the controller right after setup, so a
 * test can watch the first load, the banner and later lifecycle steps itself. Assertions read the
 * adapter's Goods items, the banner Gallery, the intents started, the shared iq_common.list, the
 * local DBBranchUser and DBGoods tables and the toasts shown. Counts such as 4 and 10 are what the
 * test server returns for these requests.
 */
package com.torveto.gridWall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.TextView;

import com.torveto.R;
import com.torveto.activity.WebViewActivity;
import com.torveto.activity.goodsDetail;
import com.torveto.db.DBBranchUser;
import com.torveto.db.DBGoods;
import com.torveto.entity.BranchUser;
import com.torveto.entity.Goods;
import com.torveto.start.StartApp;
import com.torveto.util.iq_common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.TimerTask;

/** Job 16: the goods grid in its three modes. */
@RunWith(RobolectricTestRunner.class)
public class GoodsWaterFall2Test {
	@Before
	public void server() {
		// Runs before each test, so the grid's requests are answered by the test server whose data
		// the counts and names below come from.
		StartApp.useServer();
	}

	private GoodsWaterFall2 open(Intent extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), GoodsWaterFall2.class).putExtras(extras);
		GoodsWaterFall2 a = Robolectric.buildActivity(GoodsWaterFall2.class, i).setup().get();
		GridView grid = a.findViewById(R.id.list);
		// The adapter is set and filled after a network answer, so the grid is polled until it is
		// non-empty.
		assertTrue(StartApp.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0));
		return a;
	}

	/**
	 * Name of the grid's first item, used to check the order a sort produced.
	 */
	private static String first(GoodsWaterFall2 a) {
		return ((Goods) ((GridView) a.findViewById(R.id.list)).getAdapter().getItem(0)).goodsname;
	}

	/** One shop, as a brand tile opens it: its goods, sort bar, banner, favourite-shop box, a tap. */
	@Test
	public void shopGoods() {
		// A shopid opens the grid in shop mode, and shopname becomes the title.
		GoodsWaterFall2 a = open(new Intent().putExtra("position", 0).putExtra("shopid", "1").putExtra("shopname", "Pearl Fashion"));
		GridView grid = a.findViewById(R.id.list);
		assertEquals("Pearl Fashion", ((TextView) a.findViewById(R.id.title)).getText().toString());
		assertEquals(4, grid.getAdapter().getCount());
		Gallery tools = a.findViewById(R.id.tools), banner = a.findViewById(R.id.listGallery);
		assertEquals(View.VISIBLE, tools.getVisibility());

		// The banner shows the shop's two promotions and its timer moves it on.
		assertTrue(StartApp.idleUntil(() -> banner.getCount() == 2 && banner.getSelectedItemPosition() == 1));
		// Tapping the first promotion starts WebViewActivity with the promotion link for this shop
		// as urlStr.
		banner.performItemClick(null, 0, 0);
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://" + iq_common.subweb + "/buy?shopid=1", web.getStringExtra("urlStr"));

		// Ticking the favourite-shop box saves the shop; the row appears after an asynchronous
		// call, so the table is polled.
		a.findViewById(R.id.checkBox1).performClick();
		assertTrue(StartApp.idleUntil(() -> new DBBranchUser(a).exist("1")));

		// Each sort reloads the list, so the test waits for the count and the expected first item
		// together.
		tools.setSelection(2); // popularity, most popular first
		assertTrue(StartApp.idleUntil(() -> grid.getAdapter().getCount() == 4 && first(a).equals("Jeans")));
		tools.setSelection(3); // price, dearest first
		assertTrue(StartApp.idleUntil(() -> grid.getAdapter().getCount() == 4 && first(a).equals("Wool sweater")));

		// The detail screen gets the tapped position, the shop and the sort last chosen, which is
		// "4" after the price sort.
		grid.performItemClick(null, 1, 1);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(goodsDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, detail.getIntExtra("position", -1));
		assertEquals("1", detail.getStringExtra("shopid"));
		assertEquals("4", detail.getStringExtra("sorttype"));
		// iq_common.list is what goodsDetail pages through, so it must hold the grid's current
		// order: Wool sweater, then Jeans.
		assertEquals("Jeans", iq_common.list.get(1).goodsname);
	}

	/** The all-goods tab: every shop's goods, no back button, no favourite-shop box. */
	@Test
	public void allGoods() {
		// isall without isfaved shows every shop's goods under title1, with no back button and no
		// favourite-shop box.
		GoodsWaterFall2 a = open(new Intent().putExtra("isall", true));
		assertEquals(10, ((GridView) a.findViewById(R.id.list)).getAdapter().getCount());
		assertEquals(a.getString(R.string.title1), ((TextView) a.findViewById(R.id.title)).getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.title_back).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.checkBox1).getVisibility());
	}

	/** The favourite-goods tab reads table Goods. */
	@Test
	public void favouriteGoods() {
		// A favourite row is written to table Goods before the screen opens, since the favourite
		// mode reads the table instead of the server.
		Goods g = new Goods();
		g.goodsid = "111";
		g.goodsname = "Oolong tea";
		g.imageurl = "img?p=goods2.png";
		g.goodsbrief = "250 g oolong tea";
		g.YouHuiICode = "68.00";
		g.SaveType = iq_common.goodsSaveType_Faved;
		new DBGoods(RuntimeEnvironment.getApplication()).updateData(g);
		// With both flags set the favourite mode wins: title4 and the single saved row.
		GoodsWaterFall2 a = open(new Intent().putExtra("isfaved", true).putExtra("isall", true));
		assertEquals(1, ((GridView) a.findViewById(R.id.list)).getAdapter().getCount());
		assertEquals("Oolong tea", first(a));
		assertEquals(a.getString(R.string.title4), ((TextView) a.findViewById(R.id.title)).getText().toString());
	}

	/**
	 * Returns right after setup without waiting, so the caller decides what to wait for.
	 */
	private static ActivityController<GoodsWaterFall2> shop(String id) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), GoodsWaterFall2.class).putExtra("shopid", id).putExtra("shopname", "Pearl Fashion");
		return Robolectric.buildActivity(GoodsWaterFall2.class, i).setup();
	}

	/** Reload tapped twice in a row: the second tap comes while the first reload is loading, and the page is shown once. */
	@Test
	public void reloadWhileLoading() {
		GoodsWaterFall2 a = shop("1").get();
		GridView grid = a.findViewById(R.id.list);
		Gallery banner = a.findViewById(R.id.listGallery); // asked for after the first page
		// The banner is filled only after the first page has loaded, so two banner items mean the
		// first load is done.
		assertTrue(StartApp.idleUntil(() -> banner.getCount() == 2));
		a.findViewById(R.id.title_reload).performClick();
		a.findViewById(R.id.title_reload).performClick();
		// Without the guard two reloads could each append a page and leave 8 items; the test
		// expects exactly 4.
		assertTrue(StartApp.idleUntil(() -> a.goodslist.size() >= 4));
		int[] n = { 0 };
		// The idleUntil result is ignored on purpose; the counter only makes it poll about forty
		// times.
		StartApp.idleUntil(() -> ++n[0] > 40); // time for a second page to come in as well
		assertEquals(4, grid.getAdapter().getCount());
	}

	/** Leaving the screen stops the banner's timer. */
	@Test
	public void leavingStopsBannerTimer() {
		ActivityController<GoodsWaterFall2> c = shop("1");
		Gallery banner = c.get().findViewById(R.id.listGallery);
		assertTrue(StartApp.idleUntil(() -> banner.getCount() == 2));
		// After destroy the activity's bannerTimer is cancelled, and scheduling on a cancelled
		// java.util.Timer throws IllegalStateException.
		c.pause().stop().destroy();
		assertThrows(IllegalStateException.class, () -> c.get().bannerTimer.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 0));
	}

	/** A saved shop the server no longer knows: unticking it fails once, and the box is ticked again. */
	@Test
	public void failedRemovalIsNotRepeated() {
		// Shop 99 is saved locally first, so the box starts ticked while the server knows nothing
		// of it.
		BranchUser saved = new BranchUser();
		saved.shopid = "99";
		saved.shopname = "Closed shop";
		new DBBranchUser(RuntimeEnvironment.getApplication()).updateData(saved);
		GoodsWaterFall2 a = shop("99").get();
		CheckBox box = a.findViewById(R.id.checkBox1);
		// The first load for shop 99 ends with the noresult toast; the count is taken only after
		// it, so that toast is not counted as the removal failure.
		assertTrue(StartApp.idleUntil(() -> ShadowToast.showedToast(a.getString(R.string.noresult))));
		int before = ShadowToast.shownToastCount();
		box.performClick();
		assertTrue(StartApp.idleUntil(() -> ShadowToast.shownToastCount() > before));
		int[] n = { 0 };
		StartApp.idleUntil(() -> ++n[0] > 40); // time for a repeated request to fail as well
		// Exactly one more toast means the failed removal was not sent again.
		assertEquals(before + 1, ShadowToast.shownToastCount());
		// After the failure the box is ticked again and the local row stays.
		assertTrue(box.isChecked());
		assertTrue(new DBBranchUser(a).exist("99"));
	}
}
