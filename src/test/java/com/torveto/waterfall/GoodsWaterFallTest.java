package com.torveto.waterfall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Gallery;

import com.torveto.R;
import com.torveto.activity.goodsDetail;
import com.torveto.start.StartApp;
import com.torveto.util.iq_common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 17: a shop's goods in two columns, with the category bar. */
@RunWith(RobolectricTestRunner.class)
public class GoodsWaterFallTest {
	private static int cells(ViewGroup columns) {
		int n = 0;
		for (int i = 0; i < columns.getChildCount(); i++)
			n += ((ViewGroup) columns.getChildAt(i)).getChildCount();
		return n;
	}

	/** Opened from an advert of type 1 on the home list; a category is picked, a cell tapped. */
	@Test
	public void shopGoodsByCategory() {
		StartApp.useServer();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), GoodsWaterFall.class)
				.putExtra("position", 0).putExtra("shopid", "1").putExtra("shopname", "Pearl Fashion");
		GoodsWaterFall a = Robolectric.buildActivity(GoodsWaterFall.class, i).setup().get();
		ViewGroup columns = a.findViewById(R.id.waterfall_container);
		Gallery categories = a.findViewById(R.id.stools);
		assertTrue(StartApp.idleUntil(() -> categories.getCount() == 2 && cells(columns) == 4));
		assertEquals(2, columns.getChildCount());
		assertTrue(StartApp.texts(categories).contains("[Trousers]"));
		Gallery banner = a.findViewById(R.id.listGallery); // the shop's two promotions, moved on by the timer
		assertTrue(StartApp.idleUntil(() -> banner.getCount() == 2 && banner.getSelectedItemPosition() == 1));

		categories.setSelection(1);
		assertTrue(StartApp.idleUntil(() -> cells(columns) == 2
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
