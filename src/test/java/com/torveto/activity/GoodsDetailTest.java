package com.torveto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.torveto.R;
import com.torveto.adapter.galleryTextAdapter_v2;
import com.torveto.db.DBBranchUser;
import com.torveto.db.DBGoods;
import com.torveto.entity.Goods;
import com.torveto.gridWall.GoodsWaterFall2;
import com.torveto.sina.AuthorizeActivity;
import com.torveto.start.StartApp;
import com.torveto.util.Global;
import com.torveto.util.iq_common;

import java.util.concurrent.CountDownLatch;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 18: the goods detail gallery, its favourite boxes, sharing and the buy page. */
@RunWith(RobolectricTestRunner.class)
public class GoodsDetailTest {
	private goodsDetail d;
	private Gallery gallery;

	@Before
	public void server() {
		StartApp.useServer();
	}

	private void open(Intent extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), goodsDetail.class).putExtras(extras);
		d = Robolectric.buildActivity(goodsDetail.class, i).setup().get();
		gallery = d.findViewById(R.id.goods_gallery);
		assertTrue(StartApp.idleUntil(() -> gallery.getAdapter() != null && gallery.getAdapter().getCount() > 0));
	}

	/** As a tap on the second cell of shop 1's goods list opens it. */
	private void openFromShopList() {
		iq_common.list = Goods.getGoodsList("1", "", "", "1", "18", "1", "");
		open(new Intent().putExtra("position", 1).putExtra("channel", 1).putExtra("pageindex", 1).putExtra("isall", false)
				.putExtra("isfaved", false).putExtra("shopid", "1").putExtra("shopname", "Pearl Fashion")
				.putExtra("sorttype", "1").putExtra("customid", ""));
	}

	@Test
	public void detailFromGoodsList() {
		openFromShopList();
		assertEquals(4, gallery.getCount());
		assertEquals(1, gallery.getSelectedItemPosition());
		assertTrue(StartApp.texts(d.getWindow().getDecorView()).contains("[Pearl Fashion] [收藏商品] [分享] [Wool sweater]"));

		d.findViewById(R.id.favgoods).performClick();
		assertTrue(new DBGoods(d).exist("102", iq_common.goodsSaveType_Faved));
		assertEquals("Wool sweater", new DBGoods(d).getGoods("102", iq_common.goodsSaveType_Faved).goodsname);
		d.findViewById(R.id.checkBox1).performClick();
		assertTrue(StartApp.idleUntil(() -> new DBBranchUser(d).exist("1")));

		gallery.performItemClick(null, 1, 1);
		Intent buy = shadowOf(d).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), buy.getComponent().getClassName());
		assertTrue(buy.getBooleanExtra("isbuy", false));
		assertEquals("102", buy.getStringExtra("goodsid"));
		assertEquals("tb102", buy.getStringExtra("taobaoid"));
	}

	private Intent share(int which) {
		d.findViewById(R.id.sharebtn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
		return shadowOf(d).getNextStartedActivity();
	}

	@Test
	public void shareChoices() {
		openFromShopList();
		Intent sina = share(0);
		assertEquals(AuthorizeActivity.class.getName(), sina.getComponent().getClassName());
		assertEquals("102", sina.getStringExtra("goodsid"));
		assertTrue(sina.getStringExtra("sharemsg").startsWith("Wool sweater,"));

		assertNull(share(1));
		assertEquals("Wool sweater", ((SendMessageToWX.Req) WXAPIFactory.sentReq).message.description);
		assertEquals("Pearl Fashion", ((SendMessageToWX.Req) WXAPIFactory.sentReq).message.title);

		assertNull(share(2)); // no QQ login yet: it signs in
		assertEquals(d.getString(R.string.please_login), ShadowToast.getTextOfLatestToast());
		assertTrue(StartApp.idleUntil(() -> ((Global) d.getApplication()).getQq_mOpenId().length() > 0));
		Intent qq = share(2);
		assertEquals(shareQQ.class.getName(), qq.getComponent().getClassName());
		assertTrue(qq.getBundleExtra("bundle").getString("url").contains("goodsid=102"));

		Intent mail = share(3).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Wool sweater,"));
		Intent sms = share(5);
		assertTrue(sms.getStringExtra("sms_body").startsWith("Wool sweater,"));
		assertEquals("smsto:", sms.getDataString()); // the number the SMS goes to, none given here
	}

	/** As an advert of type 2 on the home list opens it: one goods item, its shop from getGoodsdetail. */
	@Test
	public void advert() {
		open(new Intent().putExtra("isadv", true).putExtra("goodsid", "121").putExtra("goodsname", "Smart phone"));
		assertEquals(1, gallery.getCount());
		assertTrue(StartApp.texts(d.getWindow().getDecorView()).contains("[Riverside Digital]"));
		d.findViewById(R.id.shopname).performClick();
		Intent shop = shadowOf(d).getNextStartedActivity();
		assertEquals(GoodsWaterFall2.class.getName(), shop.getComponent().getClassName());
		assertEquals("3", shop.getStringExtra("shopid"));
	}

	/** An advert whose goods the server no longer has: the screen stays open, with nothing to show. */
	@Test
	public void advertOfMissingGoods() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), goodsDetail.class).putExtra("isadv", true).putExtra("goodsid", "999");
		d = Robolectric.buildActivity(goodsDetail.class, i).setup().get();
		CountDownLatch loaded = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
		assertTrue(StartApp.idleUntil(() -> loaded.getCount() == 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(d.goodslist.isEmpty());
		assertFalse(d.isFinishing());
	}

	/** The QQ sign-in answer is taken from this app only. */
	@Test
	public void qqSignInReceiverNotExported() {
		openFromShopList();
		boolean found = false;
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			if (w.getIntentFilter().hasAction("com.tencent.auth.BROWSER")) {
				found = true;
				assertEquals(Context.RECEIVER_NOT_EXPORTED, w.flags & Context.RECEIVER_NOT_EXPORTED);
			}
		assertTrue(found);
	}

	private static Goods goods(String brief, String price, String image) {
		Goods g = new Goods();
		g.goodsbrief = brief;
		g.YouHuiICode = price;
		g.imageurl = image;
		return g;
	}

	/** A row bound again to another item keeps none of the old item's price style, nor its late picture. */
	@Test
	public void galleryRowBoundAgainShowsItsOwnItem() {
		iq_common.dataCache.clear();
		Bitmap cached = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		iq_common.dataCache.put(2, cached);
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		galleryTextAdapter_v2 adapter = new galleryTextAdapter_v2(a, new ArrayList<>(List.of(goods("White cotton shirt", "89.00", "img?p=goods1.png"),
				goods("Warm wool sweater", "", "img?p=goods2.png"), goods("Blue denim jeans", "159.00", "img?p=goods3.png"))), "1", "Pearl Fashion", false);
		View row = adapter.getView(0, null, null);
		Button second = row.findViewById(R.id.moneybtn2);
		adapter.getView(1, row, null);
		assertEquals(0, second.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
		assertEquals(Color.WHITE, second.getCurrentTextColor());
		adapter.getView(2, row, null);
		assertEquals(View.VISIBLE, second.getVisibility());
		assertTrue(StartApp.idleUntil(() -> iq_common.dataCache.get(0) != null && iq_common.dataCache.get(1) != null));
		assertSame(cached, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.image)).getDrawable()).getBitmap());
		iq_common.dataCache.clear();
	}
}
