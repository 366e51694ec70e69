package com.torveto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torveto.activity.setting;
import com.torveto.service.Relay;
import com.torveto.start.StartApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageCountTest {
	@Test
	public void aScreenIsCountedOnEnterAndLeave() throws Exception {
		Relay relay = new Relay();
		try {
			Robolectric.buildActivity(setting.class).setup().pause().stop();
			assertTrue(StartApp.idleUntil(() -> relay.bodies("Pagecount").size() == 2));
			List<String> counts = relay.bodies("Pagecount");
			JSONObject enter = new JSONObject(counts.get(0)), leave = new JSONObject(counts.get(1));
			assertEquals("1", enter.getString("state"));
			assertEquals("2", leave.getString("state"));
			assertEquals(enter.getString("pagecode"), leave.getString("pagecode"));
			assertTrue(enter.getString("ver").startsWith("AD"));
		} finally {
			relay.stop();
		}
	}
}
