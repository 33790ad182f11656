package com.garbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.garbero.android.logic.Client;
import com.garbero.android.ui.TestCycleActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** T3 test cycles, T6 log messages, T7 conditions, T11 end. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest extends TesterTestBase {

	private List<JsonObject> awaitReceived(final String group, final int count) throws Exception {
		await(count + " " + group + " message(s) at the backend", new Callable<Boolean>() {
			public Boolean call() {
				return received(group).size() >= count;
			}
		});
		return received(group);
	}

	@Test
	public void chosenTestCycleRidesOnEachPacket() throws Exception {
		loginFromList(0);
		TestCycleActivity screen = Robolectric.buildActivity(TestCycleActivity.class, awaitStarted("test cycle screen")).setup().get();
		ListView cycles = (ListView) screen.findViewByName("users_list");
		assertEquals(2, cycles.getAdapter().getCount());
		cycles.performItemClick(cycles.getChildAt(1), 1, 42);
		assertTrue(screen.isFinishing());
		Log.e("Cycle", "in the release candidate");
		Garbero.end();
		awaitReceived("LOG", 1);
		for (JsonObject packet : backend.packets()) {
			assertEquals(42, packet.get("ut_test_cycle_id").getAsInt());
		}
	}

	@Test
	public void theOnlyTestCycleIsChosenByItself() throws Exception {
		JsonArray one = new JsonArray();
		one.add(JsonParser.parseString("{\"id\":7,\"name\":\"Only\"}"));
		backend.application("prosports-qa").add("test_cycles", one);
		Client client = loginFromList(0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(7, client.getActiveSession().getStorage().getTestCycle().getId());
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	@Test
	public void appLogLinesArriveAtTheirLevels() throws Exception {
		loginFromList(0);
		Log.w("Feed", "slow feed");
		Log.e("Feed", "feed failed");
		Log.d("Feed", "feed parsed");
		Garbero.end();
		List<JsonObject> logs = awaitReceived("LOG", 3);
		String[] levels = { "WARNING", "ERROR", "VERBOSE" };
		for (int i = 0; i < 3; i++) {
			JsonObject data = logs.get(i).getAsJsonObject("data");
			assertEquals(levels[i], data.get("level").getAsString());
			assertEquals("Feed", data.get("tag").getAsString());
			assertEquals("SessionJobsTest.java", data.getAsJsonObject("debug_info").get("file").getAsString());
		}
	}

	@Test
	public void initialConditionRidesOnLoginAndAnOrientationChangeIsSent() throws Exception {
		Client client = loginFromList(0);
		JsonObject login = backend.sessions().get(client.getActiveSession().getSessionKey());
		assertEquals("portrait", login.getAsJsonObject("initial_condition").getAsJsonObject("screen").get("orientation").getAsString());
		RuntimeEnvironment.setQualifiers("+land");
		host.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Garbero.end();
		boolean landscape = false;
		for (JsonObject c : awaitReceived("CONDITION", 1)) {
			JsonObject screen = c.getAsJsonObject("data").getAsJsonObject("screen");
			landscape |= screen != null && screen.has("orientation") && screen.get("orientation").getAsString().equals("landscape");
		}
		assertTrue(landscape);
	}

	@Test
	public void endStopsTheSession() throws Exception {
		Client client = loginFromList(0);
		assertTrue(client.getShakeDetector().isListening());
		Garbero.end();
		assertNull(Garbero.getClient());
		assertNull(client.getActiveSession());
		assertFalse(client.getShakeDetector().isListening());
		assertFalse(client.getNotifier().isUsed());
		assertFalse(client.getSessionCleaner().isRunning());
	}
}
