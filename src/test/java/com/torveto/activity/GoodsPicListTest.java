/*
 * Drives the goods-picture screen against the test server. The first goods item the server returns
 * goes into the shared iq_common.goods, and the activity is built with shop and goods extras. Once
 * the gallery has an adapter, the test checks the pictures, the header texts, the favourite box's
 * DBGoods row, and that a picture tap finishes the screen.
 */
package com.torveto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Gallery;

import com.torveto.R;
import com.torveto.db.DBGoods;
import com.torveto.entity.Goods;
import com.torveto.start.StartApp;
import com.torveto.util.iq_common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 19: a goods item's pictures and its favourite-goods box. */
@RunWith(RobolectricTestRunner.class)
public class GoodsPicListTest {
	@Test
	public void pictures() {
		StartApp.useServer();
		iq_common.goods = Goods.getGoodsList("1", "", "", "1", "18", "1", "").get(0);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), goodsPicList.class).putExtra("position", 1)
				.putExtra("shopid", "1").putExtra("shopname", "Pearl Fashion").putExtra("goodsid", "101").putExtra("goodsname", "Cotton shirt");
		goodsPicList a = Robolectric.buildActivity(goodsPicList.class, i).setup().get();
		Gallery pictures = a.findViewById(R.id.goods_gallery);
		assertTrue(StartApp.idleUntil(() -> pictures.getAdapter() != null));
		assertEquals(2, pictures.getCount());
		// The position extra of 1 is the picture the gallery starts on, out of the item's two.
		assertEquals(1, pictures.getSelectedItemPosition());
		assertTrue(StartApp.texts(a.getWindow().getDecorView()).contains("[Pearl Fashion] [收藏商品] [Cotton shirt]"));

		CheckBox fav = a.findViewById(R.id.checkBox1);
		fav.performClick();
		// Each click flips the box, so the favourite row for goods 101 appears and then goes
		// again.
		assertTrue(new DBGoods(a).exist("101", iq_common.goodsSaveType_Faved));
		fav.performClick();
		assertFalse(new DBGoods(a).exist("101", iq_common.goodsSaveType_Faved));

		pictures.performItemClick(null, 1, 1);
		assertTrue(a.isFinishing());
	}
}
