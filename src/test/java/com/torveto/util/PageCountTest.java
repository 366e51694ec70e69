/*
 * Checks that entering and leaving the setting screen records two page-count entries on the test
 * server for this phone. The activity is created, resumed, paused and stopped, then the test polls
 * StartApp.server.pageCounts until exactly two entries carry this phone id. It then expects state
 * 1 for entering and 2 for leaving, both with the same page code.
 */
package com.torveto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torveto.activity.setting;
import com.torveto.entity.Common;
import com.torveto.start.StartApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Job 31: a screen is counted on the server when it is entered and left. */
@RunWith(RobolectricTestRunner.class)
public class PageCountTest {
	@Test
	public void aScreenIsCountedOnEnterAndLeave() throws Exception {
		StartApp.useServer();
		String phone = Common.GetPhoneId("860000000000031", "test", "torveto"); // as welcome gets it
		((Global) RuntimeEnvironment.getApplication()).setPhoneId(phone);
		Robolectric.buildActivity(setting.class).setup().pause().stop();
		List<JSONObject> counts = new ArrayList<>();
		assertTrue(StartApp.idleUntil(() -> {
			// The list is rebuilt on every poll so entries seen by an earlier poll are not counted
			// twice.
			counts.clear();
			// The server's list is read while holding its own lock, so it is not read while being
			// changed.
			synchronized (StartApp.server.pageCounts) {
				for (JSONObject c : StartApp.server.pageCounts)
					if (c.optString("phoneid").equals(phone))
						counts.add(c);
			}
			// Entries for other phone ids are left out, and exactly two are needed: more would
			// fail the wait too.
			return counts.size() == 2;
		}));
		JSONObject enter = counts.get(0), leave = counts.get(1);
		assertEquals("1", enter.getString("state"));
		assertEquals("2", leave.getString("state"));
		assertEquals(enter.getString("pagecode"), leave.getString("pagecode"));
	}
}
