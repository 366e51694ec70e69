/*
 * Tests the pushed-message inbox, which lists the messages kept in DBPushMsg newest first, marks
 * them read on opening, and acts on a tap according to the message type. Each test opens
 * user_message with CLEAR_TOP set, as a notification does, after filling the database from the
 * test server or by hand; with nothing stored, the inbox shows a toast and closes.
 */
package com.torveto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.torveto.R;
import com.torveto.db.DBPushMsg;
import com.torveto.entity.pushmsg;
import com.torveto.main.welcome;
import com.torveto.start.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

/** Job 27: the pushed-message inbox. */
@RunWith(RobolectricTestRunner.class)
public class UserMessageTest {
	private static Intent fromNotification() {
		// Only the flag is set; the component comes from buildActivity.
		return new Intent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Test
	public void pushedMessagesListedNewestFirstMarkedReadAndOpened() throws Exception {
		StartApp.useServer();
		DBPushMsg db = new DBPushMsg(RuntimeEnvironment.getApplication());
		for (pushmsg p : pushmsg.getList("10001", "2013-01-01 00:00:00")) { // as shopService keeps them
			db.updateData(p);
		}
		user_message m = Robolectric.buildActivity(user_message.class, fromNotification()).setup().get();
		ListView list = m.findViewById(R.id.list);
		// The server returns three messages for user 10001, and the newest is listed first.
		assertEquals(3, list.getAdapter().getCount());
		assertTrue(StartApp.texts(list.getAdapter().getView(0, null, list)).startsWith("[Phone week: cases half price] "));
		// pushed an hour before the server's start, shown in this machine's time
		String shown = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.datetime)).getText().toString();
		long ago = System.currentTimeMillis() - new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(shown).getTime();
		// The shown time must lie between one and two hours in the past, that is between 3,600,000
		// and 7,200,000 ms ago.
		assertTrue(shown, ago >= 3600000 && ago < 7200000);
		// Opening the inbox marked every stored message as read.
		for (pushmsg p : db.getList()) {
			assertEquals(1, p.wasRead);
		}
		shadowOf(list).performItemClick(0);
		assertEquals(welcome.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		// A tap on this message starts welcome and finishes the inbox.
		assertTrue(m.isFinishing());
	}

	@Test
	public void webMessageOpensItsPage() {
		pushmsg web = new pushmsg();
		web.pushid = "410";
		// A message of type 2 opens its url: the tap passes the url and the text to
		// WebViewActivity.
		web.ptype = 2;
		web.url = "http://127.0.0.1/buy?shopid=1";
		web.msg = "Pearl Fashion lookbook";
		web.datetime = "2013-03-01 10:00:00";
		new DBPushMsg(RuntimeEnvironment.getApplication()).create(web);
		user_message m = Robolectric.buildActivity(user_message.class, fromNotification()).setup().get();
		shadowOf((ListView) m.findViewById(R.id.list)).performItemClick(0);
		Intent page = shadowOf(m).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(web.url, page.getStringExtra("urlStr"));
		assertEquals(web.msg, page.getStringExtra("projectname"));
	}

	@Test
	public void noMessagesSaysSoAndCloses() {
		user_message m = Robolectric.buildActivity(user_message.class, fromNotification()).setup().get();
		// This relies on an empty message table, as each Robolectric test starts with fresh app
		// storage.
		assertEquals(m.getString(R.string.alert_noresult), ShadowToast.getTextOfLatestToast());
		assertTrue(m.isFinishing());
	}
}
