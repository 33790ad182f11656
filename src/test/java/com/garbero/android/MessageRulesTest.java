package com.garbero.android;

import static org.junit.Assert.assertEquals;

import com.garbero.android.common.DebugInfo;
import com.garbero.android.messages.IssueMessage;
import com.garbero.android.messages.LogMessage;
import com.garbero.android.ui.resources.ResourceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The message envelope a packet carries, and the SDK's classpath texts read as format patterns. */
@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest {

	@Test
	public void logAndIssueBecomePacketJsonWithBranches() throws Exception {
		LogMessage log = new LogMessage("DEBUG");
		log.setTimestamp(12.5);
		log.setLevel("WARNING");
		log.setTag("Net");
		log.setMessage("said \"no\"\nthen left");
		log.setDebugInfo(new DebugInfo("A.java", 7, "A.f", "A.f (A.java:7)\n"));
		JSONObject j = new JSONObject(log.asTree().toMinifiedJSON());
		assertEquals("LOG", j.getString("group"));
		assertEquals(12.5, j.getDouble("timestamp"), 0);
		JSONObject data = j.getJSONObject("data");
		assertEquals("DEBUG", data.getString("type"));
		assertEquals("said \"no\"\nthen left", data.getString("message"));
		assertEquals("WARNING", data.getString("level"));
		assertEquals("Net", data.getString("tag"));
		assertEquals(7, data.getJSONObject("debug_info").getInt("line"));
		assertEquals("A.f", data.getJSONObject("debug_info").getString("function"));

		IssueMessage issue = new IssueMessage("CRASH");
		issue.setDebugInfo(DebugInfo.fromThrowable(new IllegalStateException("boom")));
		JSONObject id = new JSONObject(issue.asTree().toJSON()).getJSONObject("data");
		assertEquals("CRASH", id.getString("type"));
		assertEquals("MessageRulesTest.java", id.getJSONObject("debug_info").getString("file"));
	}

	@Test
	public void uiTextsAreFormatPatterns() {
		ResourceManager rm = new ResourceManager(RuntimeEnvironment.getApplication(), null);
		rm.loadValues("ui");
		assertEquals("Application version 2.1 (21)", rm.getString("login_app_version", "2.1", 21));
		assertEquals("Logging in as ann in 6 s; tap to log in as someone else.",
				rm.getString("notification_text_prelogin", "ann", 6L));
	}
}
