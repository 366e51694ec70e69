package com.torveto.waterfall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 9-11: the brand walls, all shops, my favourite shops and the favourite picker. */
@RunWith(RobolectricTestRunner.class)
public class BrandWallsTest {
	String phone;
	DBBranchUser db;

	@Before
	public void newUser() {
		StartApp.useServer();
		phone = Common.GetPhoneId("imei-" + System.nanoTime(), "1", "1");
		((Global) RuntimeEnvironment.getApplication()).setPhoneId(phone);
		db = new DBBranchUser(RuntimeEnvironment.getApplication());
	}

	static <T extends View> List<T> tiles(Activity a, Class<T> type) {
		List<T> out = new ArrayList<>();
		collect(a.getWindow().getDecorView(), type, out);
		return out;
	}

	static <T extends View> void collect(View v, Class<T> type, List<T> out) {
		if (type.isInstance(v) && v.getVisibility() == View.VISIBLE)
			out.add(type.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), type, out);
	}

	@Test
	public void brandsWallOpensAShopsGoods() {
		BrandsWaterFall a = Robolectric.buildActivity(BrandsWaterFall.class).setup().get();
		assertTrue(StartApp.idleUntil(() -> tiles(a, Brand_FlowView.class).size() == 3));
		Brand_FlowView first = tiles(a, Brand_FlowView.class).get(0);
		assertTrue(StartApp.idleUntil(() -> first.bitmap != null));
		first.performClick();
		Intent goods = shadowOf(a).getNextStartedActivity();
		assertEquals(GoodsWaterFall2.class.getName(), goods.getComponent().getClassName());
		assertEquals(first.getFlowTag().getShopid(), goods.getStringExtra("shopid"));
	}

	@Test
	public void addFavWallTogglesMarksOnServerAndTable() throws Exception {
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
		assertTrue(StartApp.idleUntil(() -> BrandShopListsTest.serverFavs(phone).contains("1")));
		t.get(1).performClick();
		assertTrue(StartApp.idleUntil(() -> !BrandShopListsTest.serverFavs(phone).contains("2")));
		assertEquals(View.VISIBLE, t.get(0).markview.getVisibility());
		assertEquals(View.GONE, t.get(1).markview.getVisibility());
		assertTrue(db.exist("1"));
		assertFalse(db.exist("2"));

		a.findViewById(R.id.title_back_done).performClick();
		assertTrue(a.isFinishing());
		assertEquals(1, shadowOf(a).getResultCode());
	}

	@Test
	public void favWallDeletesAndAddsThroughThePicker() throws Exception {
		FavBrandsWaterFall a = Robolectric.buildActivity(FavBrandsWaterFall.class).setup().get();
		assertTrue(StartApp.idleUntil(() -> a.findViewById(R.id.addlayout).getVisibility() == View.VISIBLE));
		TbPhoneUser.AddFaveShops(phone, "1", new JSONArray("[{targetid:'1',action:0},{targetid:'3',action:0}]"));

		a.findViewById(R.id.addmorebtn).performClick();
		ShadowActivity.IntentForResult add = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(AddFavBrandsWaterFall.class.getName(), add.intent.getComponent().getClassName());
		shadowOf(a).receiveResult(add.intent, 1, new Intent());
		assertTrue(StartApp.idleUntil(() -> tiles(a, Brand_FlowView_WithText.class).size() == 2
				&& tiles(a, Brand_FlowView_WithText.class).get(1).bitmap != null));
		assertTrue(db.exist("1") && db.exist("3"));

		a.findViewById(R.id.delbtn).performClick();
		Brand_FlowView_WithText first = tiles(a, Brand_FlowView_WithText.class).get(0);
		String shop = first.getFlowTag().getShopid();
		first.delbtn.performClick();
		assertTrue(StartApp.idleUntil(() -> !db.exist(shop)));
		assertEquals(1, BrandShopListsTest.serverFavs(phone).size());
		assertFalse(BrandShopListsTest.serverFavs(phone).contains(shop));
		a.findViewById(R.id.okbtn).performClick();
		assertTrue(StartApp.idleUntil(() -> tiles(a, Brand_FlowView_WithText.class).size() == 1));
		tiles(a, Brand_FlowView_WithText.class).get(0).performClick();
		assertEquals(BrandShopListsTest.serverFavs(phone).get(0), shadowOf(a).getNextStartedActivity().getStringExtra("shopid"));
	}
}
