/*
 * Tests the QQ share editor. It is started with the Bundle that goodsDetail's QQ choice builds,
 * and a logged-in QQ account is already set in Global. A small PNG written to the cache is its
 * picture path. The editor shows that picture, counts the characters left, and sends through the
 * test server, whose qqShares list records each request. The second test deletes the picture
 * before sending, then points iq_common.qqWeb at a closed port to see the failure message.
 */
package com.torveto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torveto.R;
import com.torveto.start.StartApp;
import com.torveto.util.Global;
import com.torveto.util.iq_common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Job 26: the QQ share editor. */
@RunWith(RobolectricTestRunner.class)
public class ShareQQEditorTest {
	@Test
	public void limitCounterPictureAndSendTheEditedText() throws Exception {
		File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "goods1.png");
		try (FileOutputStream out = new FileOutputStream(pic)) {
			// A real 8 by 8 PNG, so the editor has an image it can decode for the preview.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Bundle b = new Bundle(); // as goodsDetail's QQ choice fills it
		b.putString("title", "torvetoPearl Fashion");
		b.putString("url", "http://www.shop-app.example/item/taoitem.jsp?goodsid=101&phoneid=10001");
		b.putString("comment", "Cotton shirt");
		b.putString("summary", "Cotton shirt");
		b.putString("images", "http://127.0.0.1/img?p=goods1.png&type=7");
		b.putString("type", "4");
		b.putString("mPicPath", pic.getPath());
		StartApp.useServer();
		((Global) RuntimeEnvironment.getApplication()).setAccess_token("QT"); // QQ login done
		((Global) RuntimeEnvironment.getApplication()).setQq_mOpenId("openid-1");
		shareQQ s = Robolectric.buildActivity(shareQQ.class, new Intent().putExtra("bundle", b)).setup().get();
		EditText edit = s.findViewById(R.id.etEdit);
		TextView count = s.findViewById(R.id.tv_text_limit);
		View send = s.findViewById(R.id.btnSend);
		assertEquals("Cotton shirt", edit.getText().toString());
		assertEquals("494", count.getText().toString()); // 12 ASCII characters count 6
		assertEquals(View.VISIBLE, s.findViewById(R.id.flPic).getVisibility());
		edit.setText(new String(new char[503]).replace('\0', '中'));
		// The limit is 500, since 12 ASCII characters leave 494. Each of the 503 wide characters
		// counts one, so the text runs three over: the counter shows 3 and send is disabled.
		assertEquals("3", count.getText().toString());
		assertFalse(send.isEnabled());
		edit.setText("Cotton shirt, half price");
		// Back under the limit, the send button is enabled again.
		assertTrue(send.isEnabled());
		send.performClick();
		// The send finishes the editor only once the request is done, so the test waits for that.
		assertTrue(StartApp.idleUntil(s::isFinishing));
		assertEquals(s.getString(R.string.send_sucess), ShadowToast.getTextOfLatestToast());
		// The last recorded share carries the edited text as its summary, not the bundle's
		// original summary.
		assertEquals("Cotton shirt, half price", StartApp.server.qqShares.get(StartApp.server.qqShares.size() - 1).getString("summary"));
	}

	/** A deleted picture is not shared; a send the QQ service never gets says it failed. */
	@Test
	public void deletedPictureAndFailedSend() throws Exception {
		File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "goods2.png");
		try (FileOutputStream out = new FileOutputStream(pic)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Bundle b = new Bundle();
		for (String k : new String[] { "title", "url", "comment", "summary" })
			b.putString(k, "Wool sweater");
		b.putString("images", "http://127.0.0.1/img?p=goods2.png&type=7");
		b.putString("type", "4");
		b.putString("mPicPath", pic.getPath());
		StartApp.useServer();
		((Global) RuntimeEnvironment.getApplication()).setAccess_token("QT");
		((Global) RuntimeEnvironment.getApplication()).setQq_mOpenId("openid-1");
		shareQQ s = Robolectric.buildActivity(shareQQ.class, new Intent().putExtra("bundle", b)).setup().get();
		s.findViewById(R.id.ivDelPic).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the dialog's confirmation so that the picture frame is hidden.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, s.findViewById(R.id.flPic).getVisibility());
		s.findViewById(R.id.btnSend).performClick();
		assertTrue(StartApp.idleUntil(s::isFinishing));
		// With the picture deleted, the share goes out with an empty images value.
		assertEquals("", StartApp.server.qqShares.get(StartApp.server.qqShares.size() - 1).getString("images"));

		// A second editor with the same bundle, this one with its picture still attached.
		shareQQ t = Robolectric.buildActivity(shareQQ.class, new Intent().putExtra("bundle", b)).setup().get();
		iq_common.qqWeb = "http://127.0.0.1:1"; // nothing listens there
		t.findViewById(R.id.btnSend).performClick();
		// Even a send no server receives finishes the editor; the failure toast is checked after
		// it.
		assertTrue(StartApp.idleUntil(t::isFinishing));
		// useServer runs again after the failed send, before anything else can use the changed
		// qqWeb.
		StartApp.useServer();
		assertEquals(t.getString(R.string.send_failed), ShadowToast.getTextOfLatestToast());
	}
}
