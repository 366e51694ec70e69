package com.torveto.waterfall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Gallery;

import com.torveto.R;
import com.torveto.activity.goodsDetail;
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
import org.robolectric.util.ReflectionHelpers;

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

	private static int cells(ViewGroup columns) {
		int n = 0;
		for (int i = 0; i < columns.getChildCount(); i++)
			n += ((ViewGroup) columns.getChildAt(i)).getChildCount();
		return n;
	}

	/** All n goods the list holds, each with a cell, are of category customid. */
	private static boolean shows(GoodsWaterFall a, int n, String customid) {
		JSONArray goods = ((JSONObject) ReflectionHelpers.getField(StartApp.server, "data")).optJSONArray("goods");
		if (a.goodslist.size() != n || cells(a.findViewById(R.id.waterfall_container)) != n)
			return false;
		for (Goods g : a.goodslist)
			for (int i = 0; i < goods.length(); i++)
				if (goods.optJSONObject(i).optString("goodsid").equals(g.goodsid) && !goods.optJSONObject(i).optString("customid").equals(customid))
					return false;
		return true;
	}

	/** Opened from an advert of type 1 on the home list; the first category, its second page, another category, a cell tapped. */
	@Test
	public void shopGoodsByCategory() throws Exception {
		// For this test shop 1 has 28 goods: 20 tops (two pages of iq_common.pageSize1), 4 trousers and 4 shoes.
		JSONObject more = new JSONObject(data.toString());
		JSONArray goods = more.getJSONArray("goods");
		more.getJSONArray("shops").getJSONObject(0).getJSONArray("categories").put(new JSONObject().put("customid", "13").put("name", "Shoes"));
		for (int n = 0; n < 24; n++)
			goods.put(new JSONObject(goods.getJSONObject(0).toString()).put("goodsid", "13" + n).put("customid", n < 18 ? "11" : n < 20 ? "12" : "13"));
		ReflectionHelpers.setField(StartApp.server, "data", more);

		Intent i = new Intent(RuntimeEnvironment.getApplication(), GoodsWaterFall.class)
				.putExtra("position", 0).putExtra("shopid", "1").putExtra("shopname", "Pearl Fashion");
		GoodsWaterFall a = Robolectric.buildActivity(GoodsWaterFall.class, i).setup().get();
		ViewGroup columns = a.findViewById(R.id.waterfall_container);
		Gallery categories = a.findViewById(R.id.stools);
		assertTrue(StartApp.idleUntil(() -> categories.getCount() == 3 && shows(a, 18, "11")));
		assertEquals(0, categories.getSelectedItemPosition());
		assertEquals(2, columns.getChildCount());
		assertTrue(StartApp.texts(categories).contains("[Trousers]"));
		Gallery banner = a.findViewById(R.id.listGallery); // the shop's two promotions, moved on by the timer
		assertTrue(StartApp.idleUntil(() -> banner.getCount() == 2 && banner.getSelectedItemPosition() == 1));

		StartApp.layout(a);
		LazyScrollView scroll = a.findViewById(R.id.waterfall_scroll);
		scroll.scrollTo(0, columns.getHeight());
		assertTrue(StartApp.idleUntil(() -> shows(a, 20, "11")));

		categories.setSelection(1);
		assertTrue(StartApp.idleUntil(() -> shows(a, 4, "12")
				&& StartApp.texts(((ViewGroup) columns.getChildAt(0)).getChildAt(0)).length() > 0));
		assertEquals("[Blue denim jeans] [159.00] [Hot] ", StartApp.texts(((ViewGroup) columns.getChildAt(0)).getChildAt(0)));

		((ViewGroup) columns.getChildAt(1)).getChildAt(0).performClick();
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(goodsDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, detail.getIntExtra("position", -1));
		assertEquals("12", detail.getStringExtra("customid"));
		assertEquals("Linen trousers", iq_common.list.get(1).goodsname);
	}
}
