package com.torveto.gridWall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.TextView;

import com.torveto.R;
import com.torveto.activity.WebViewActivity;
import com.torveto.activity.goodsDetail;
import com.torveto.db.DBBranchUser;
import com.torveto.db.DBGoods;
import com.torveto.entity.Goods;
import com.torveto.start.StartApp;
import com.torveto.util.iq_common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 16: the goods grid in its three modes. */
@RunWith(RobolectricTestRunner.class)
public class GoodsWaterFall2Test {
	@Before
	public void server() {
		StartApp.useServer();
	}

	private GoodsWaterFall2 open(Intent extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), GoodsWaterFall2.class).putExtras(extras);
		GoodsWaterFall2 a = Robolectric.buildActivity(GoodsWaterFall2.class, i).setup().get();
		GridView grid = a.findViewById(R.id.list);
		assertTrue(StartApp.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0));
		return a;
	}

	private static String first(GoodsWaterFall2 a) {
		return ((Goods) ((GridView) a.findViewById(R.id.list)).getAdapter().getItem(0)).goodsname;
	}

	/** One shop, as a brand tile opens it: its goods, sort bar, banner, favourite-shop box, a tap. */
	@Test
	public void shopGoods() {
		GoodsWaterFall2 a = open(new Intent().putExtra("position", 0).putExtra("shopid", "1").putExtra("shopname", "Pearl Fashion"));
		GridView grid = a.findViewById(R.id.list);
		assertEquals("Pearl Fashion", ((TextView) a.findViewById(R.id.title)).getText().toString());
		assertEquals(4, grid.getAdapter().getCount());
		Gallery tools = a.findViewById(R.id.tools), banner = a.findViewById(R.id.listGallery);
		assertEquals(View.VISIBLE, tools.getVisibility());

		// The banner shows the shop's two promotions and its timer moves it on.
		assertTrue(StartApp.idleUntil(() -> banner.getCount() == 2 && banner.getSelectedItemPosition() == 1));
		banner.performItemClick(null, 0, 0);
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://" + iq_common.subweb + "/buy?shopid=1", web.getStringExtra("urlStr"));

		a.findViewById(R.id.checkBox1).performClick();
		assertTrue(StartApp.idleUntil(() -> new DBBranchUser(a).exist("1")));

		tools.setSelection(2); // popularity, most popular first
		assertTrue(StartApp.idleUntil(() -> grid.getAdapter().getCount() == 4 && first(a).equals("Jeans")));
		tools.setSelection(3); // price, dearest first
		assertTrue(StartApp.idleUntil(() -> grid.getAdapter().getCount() == 4 && first(a).equals("Wool sweater")));

		grid.performItemClick(null, 1, 1);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(goodsDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, detail.getIntExtra("position", -1));
		assertEquals("1", detail.getStringExtra("shopid"));
		assertEquals("4", detail.getStringExtra("sorttype"));
		assertEquals("Jeans", iq_common.list.get(1).goodsname);
	}

	/** The all-goods tab: every shop's goods, no back button, no favourite-shop box. */
	@Test
	public void allGoods() {
		GoodsWaterFall2 a = open(new Intent().putExtra("isall", true));
		assertEquals(10, ((GridView) a.findViewById(R.id.list)).getAdapter().getCount());
		assertEquals(a.getString(R.string.title1), ((TextView) a.findViewById(R.id.title)).getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.title_back).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.checkBox1).getVisibility());
	}

	/** The favourite-goods tab reads table Goods. */
	@Test
	public void favouriteGoods() {
		Goods g = new Goods();
		g.goodsid = "111";
		g.goodsname = "Oolong tea";
		g.imageurl = "img?p=goods2.png";
		g.goodsbrief = "250 g oolong tea";
		g.YouHuiICode = "68.00";
		g.SaveType = iq_common.goodsSaveType_Faved;
		new DBGoods(RuntimeEnvironment.getApplication()).updateData(g);
		GoodsWaterFall2 a = open(new Intent().putExtra("isfaved", true).putExtra("isall", true));
		assertEquals(1, ((GridView) a.findViewById(R.id.list)).getAdapter().getCount());
		assertEquals("Oolong tea", first(a));
		assertEquals(a.getString(R.string.title4), ((TextView) a.findViewById(R.id.title)).getText().toString());
	}
}
