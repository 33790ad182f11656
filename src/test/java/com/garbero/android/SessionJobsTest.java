/*
 * Robolectric tests of a tester session's jobs. Each test logs in through the base class's quick
 * list, then acts as the host app or the system would: Log calls, broadcasts, shadowed system
 * services, or files and preferences written beforehand. It then checks what the base class's
 * backend received. Most checks read messages by group only after Garbero.end(), so awaitReceived
 * callers and conditionSent end the session before waiting. The backend and host fields come from
 * the base class and are set only once startSdk or loginFromList has run.
 */
package com.garbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.garbero.android.common.Bootstrap;
import com.garbero.android.common.Configuration;
import com.garbero.android.logic.Client;
import com.garbero.android.ui.TestCycleActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Test cycles, log messages, conditions, end. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest extends TesterTestBase {

	/**
	 * Polls through the base class's await, which idles the main looper up to 500 times with 20 ms
	 * sleeps and fails the test on timeout. The list is read again afterwards, so it may hold more
	 * than count messages, for example 4 when 3 were asked for and a fourth had arrived.
	 */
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
		// The screen is built from the intent the host was asked to start after login, so it opens
		// exactly as the SDK requested.
		TestCycleActivity screen = Robolectric.buildActivity(TestCycleActivity.class, awaitStarted("test cycle screen")).setup().get();
		ListView cycles = (ListView) screen.findViewByName("users_list");
		// The test expects two cycles in the default backend application's list.
		assertEquals(2, cycles.getAdapter().getCount());
		// Row 1 is clicked with id 42; the loop below expects that id, not the position, as every
		// packet's ut_test_cycle_id.
		cycles.performItemClick(cycles.getChildAt(1), 1, 42);
		assertTrue(screen.isFinishing());
		Log.e("Cycle", "in the release candidate");
		Garbero.end();
		awaitReceived("LOG", 1);
		// Every packet the backend holds is checked, not only the one with the LOG message.
		for (JsonObject packet : backend.packets()) {
			assertEquals(42, packet.get("ut_test_cycle_id").getAsInt());
		}
	}

	@Test
	public void theOnlyTestCycleIsChosenByItself() throws Exception {
		// JsonObject.add replaces any existing test_cycles, leaving one cycle with id 7 before
		// login.
		JsonArray one = new JsonArray();
		one.add(JsonParser.parseString("{\"id\":7,\"name\":\"Only\"}"));
		backend.application("prosports-qa").add("test_cycles", one);
		Client client = loginFromList(0);
		// Idling lets the post-login step run; no further started activity then shows the chooser
		// screen was skipped and cycle 7 was taken.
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
		// Levels are expected in call order, since received keeps arrival order: Log.w gives
		// WARNING, Log.e gives ERROR, and Log.d arrives as VERBOSE.
		String[] levels = { "WARNING", "ERROR", "VERBOSE" };
		for (int i = 0; i < 3; i++) {
			JsonObject data = logs.get(i).getAsJsonObject("data");
			assertEquals(levels[i], data.get("level").getAsString());
			assertEquals("Feed", data.get("tag").getAsString());
			// The debug info must name the calling source file, this test's own.
			assertEquals("SessionJobsTest.java", data.getAsJsonObject("debug_info").get("file").getAsString());
		}
	}

	@Test
	public void initialConditionRidesOnLoginAndAnOrientationChangeIsSent() throws Exception {
		Client client = loginFromList(0);
		// The backend keeps the login request under the session key, and its initial_condition
		// must report portrait before any change.
		JsonObject login = backend.sessions().get(client.getActiveSession().getSessionKey());
		assertEquals("portrait", login.getAsJsonObject("initial_condition").getAsJsonObject("screen").get("orientation").getAsString());
		// Switching qualifiers to landscape and broadcasting the configuration change should make
		// the SDK send the new orientation.
		RuntimeEnvironment.setQualifiers("+land");
		host.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		assertTrue(conditionSent("screen", "orientation", "landscape"));
	}

	@Test
	public void endStopsTheSession() throws Exception {
		// The client is kept before end, because Garbero.getClient() returns null afterwards while
		// its parts are still checked.
		Client client = loginFromList(0);
		assertTrue(client.getShakeDetector().isListening());
		Garbero.end();
		assertNull(Garbero.getClient());
		assertNull(client.getActiveSession());
		assertFalse(client.getShakeDetector().isListening());
		assertFalse(client.getNotifier().isUsed());
		assertFalse(client.getSessionCleaner().isRunning());
	}

	@Test
	public void theSavedTestCycleIsTheStartingSessionsOwn() throws Exception {
		// commit writes synchronously, so the saved id 42 and its name are in place when startSdk
		// begins the session.
		RuntimeEnvironment.getApplication().getSharedPreferences("session", Context.MODE_PRIVATE).edit()
				.putInt("testCycleId", 42).putString("testCycleName", "Release candidate").commit();
		startSdk();
		assertEquals(42, Garbero.getClient().getActiveSession().getStorage().getTestCycle().getId());
	}

	@Test
	public void aStoredSessionWithoutATestCycleIsSentWithTheActiveOne() throws Exception {
		JsonArray one = new JsonArray();
		one.add(JsonParser.parseString("{\"id\":7,\"name\":\"Only\"}"));
		backend.application("prosports-qa").add("test_cycles", one);
		// A stored session directory is written before login: a bootstrap file and a messages_kept
		// file holding one LOG message followed by a comma.
		File stored = new File(RuntimeEnvironment.getApplication().getFilesDir(), "garbero_sessions/S-stored");
		stored.mkdirs();
		Files.write(new File(stored, "bootstrap").toPath(), (Bootstrap.FULL + "\nfalse\n").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(stored, "messages_kept").toPath(),
				"{\"group\":\"LOG\",\"data\":{\"level\":\"WARNING\",\"message\":\"kept offline\"}},".getBytes(StandardCharsets.UTF_8));
		loginFromList(0);
		await("the stored session's packet", new Callable<Boolean>() {
			public Boolean call() {
				return !received("LOG").isEmpty();
			}
		});
		// The first packet must be the stored session's, sent under its own key S-stored yet
		// tagged with the active session's only cycle, 7.
		assertEquals("S-stored", backend.packets().get(0).get("session_key").getAsString());
		assertEquals(7, backend.packets().get(0).get("ut_test_cycle_id").getAsInt());
	}

	@Test
	public void aLocaleChangeIsSentAsASystemCondition() throws Exception {
		loginFromList(0);
		host.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
		// The expected value is the default locale's display name at the moment of the check.
		assertTrue(conditionSent("system", "locale", Locale.getDefault().getDisplayName()));
	}

	@Test
	public void theTelephonyWatcherHearsTheServiceState() throws Exception {
		// The telephony condition is switched on in the application's condition_filter before
		// login.
		backend.application("prosports-qa").getAsJsonObject("configuration").getAsJsonObject("condition_filter").addProperty("telephony", true);
		loginFromList(0);
		ServiceState state = new ServiceState();
		// Long, short and numeric operator names are set; the long one is expected as the carrier.
		state.setOperatorName("Sports Mobile", "SPM", "00101");
		shadowOf((TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(state);
		assertTrue(conditionSent("telephony", "carrier", "Sports Mobile"));
	}

	@Test
	public void locationHookedFromAWorkerThreadIsSent() throws Exception {
		backend.application("prosports-qa").getAsJsonObject("configuration").getAsJsonObject("condition_filter").addProperty("location", true);
		final Client client = loginFromList(0);
		// The location hook is removed and put back from a worker thread; join ensures hook has
		// returned before the fix is simulated.
		client.getConditionWatcher().unhook(Configuration.Filter.Location);
		Thread worker = new Thread() {
			public void run() {
				client.getConditionWatcher().hook(Configuration.Filter.Location);
			}
		};
		worker.start();
		worker.join();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.5);
		fix.setLongitude(9.25);
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix);
		// A null key accepts any location part of a CONDITION message.
		assertTrue(conditionSent("location", null, null));
	}

	/** Once the main looper has run, the session ends; whether a condition it sent holds group/key with that value (any key when null). */
	private boolean conditionSent(String group, String key, String value) throws Exception {
		// Idling first delivers pending broadcasts and callbacks, so the condition is queued
		// before the session ends.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Garbero.end();
		for (JsonObject c : awaitReceived("CONDITION", 1)) {
			JsonObject part = c.getAsJsonObject("data").getAsJsonObject(group);
			// && binds tighter than ||, so a part matches when key is null, or when it has key
			// with that value as a string.
			if (part != null && (key == null || part.has(key) && part.get(key).getAsString().equals(value)))
				return true;
		}
		// Reaching here means CONDITION messages arrived but none matched; if none arrived at all,
		// awaitReceived fails instead.
		return false;
	}
}
