package com.garbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.provider.Settings;

import com.garbero.android.common.Configuration;
import com.garbero.android.common.DebugInfo;
import com.garbero.android.common.Tree;
import com.garbero.android.device.DeviceUtils;
import com.garbero.android.device.conditions.ScreenCondition;
import com.garbero.android.device.conditions.WifiNetworkingCondition;
import com.garbero.android.messages.IssueMessage;
import com.garbero.android.messages.LogMessage;
import com.garbero.android.ui.resources.ResourceManager;
import com.garbero.android.util.Files;

import java.io.ByteArrayInputStream;
import java.io.IOException;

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

	@Test
	public void aConfigurationWithoutFilterComesBackFromAParcel() {
		Parcel p = Parcel.obtain();
		new Configuration().writeToParcel(p, 0);
		p.setDataPosition(0);
		assertTrue(Configuration.CREATOR.createFromParcel(p).getConditionFilter().isEmpty());
	}

	@Test
	public void controlCharactersAreEscapedAndTextIsReadWhole() throws Exception {
		Tree tree = new Tree();
		tree.setValue("m", "a\tb\rc\u0001");
		String json = tree.toMinifiedJSON();
		for (char c : json.toCharArray()) {
			assertTrue(json, c >= 0x20);
		}
		assertEquals("a\tb\rc\u0001", new JSONObject(json).getString("m"));

		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 255; i++) {
			text.append('a');
		}
		byte[] bytes = text.append("\u00e9 and \u20ac").toString().getBytes();
		assertEquals(new String(bytes), Files.readAll(new ByteArrayInputStream(bytes)));
	}

	private static void readDisk() throws IOException {
		throw new IOException("disk");
	}

	@Test
	public void aWrappedCauseKeepsItsOwnFrames() {
		RuntimeException ex = null;
		try {
			readDisk();
		} catch (IOException e) {
			ex = new RuntimeException("load failed", e);
		}
		String trace = DebugInfo.fromThrowable(ex).getStacktrace();
		assertTrue(trace, trace.contains("--- caused by java.io.IOException (disk)\ncom.garbero.android.MessageRulesTest.readDisk (MessageRulesTest.java:"));
	}

	@Test
	public void conditionsOnAWifiOnlyTabletWithA32BitScreen() {
		Context c = RuntimeEnvironment.getApplication();
		assertEquals(4294967296L, ((Number) new ScreenCondition(c).asTree().getValue("colors")).longValue());
		shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		assertNull(new WifiNetworkingCondition(c).asTree().getValue("ip"));
		Settings.Secure.putString(c.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c41d07b8e65");
		assertFalse(DeviceUtils.isEmulator(c));
	}
}
