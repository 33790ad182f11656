/*
 * Checks when the client closes its open packet of messages and posts it to the fake backend. That
 * happens when an issue is reported, when the next message would push it past 400 KiB, when 60 s
 * have passed since the last post, or when the session ends. It also checks that logs below the
 * backend's configured level are dropped. Messages go in through Log after a login from the tester
 * list, and awaitPackets waits on the backend's packet count.
 */
package com.garbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbero.android.session.Session;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** When a packet is closed and queued (an issue, 400 KiB, 60 s since the last), and which log levels pass the filter. */
@RunWith(RobolectricTestRunner.class)
public class PacketRulesTest extends TesterTestBase {

	/**
	 * Waits until the backend holds at least count packets; more than count also passes.
	 */
	private void awaitPackets(final int count) throws Exception {
		await(count + " packet(s) at the backend", new Callable<Boolean>() {
			public Boolean call() {
				return backend.packets().size() >= count;
			}
		});
	}

	@Test
	public void logsWaitInTheOpenPacketUntilAnIssueClosesIt() throws Exception {
		loginFromList(0);
		Log.w("Feed", "slow feed");
		// Gives an early send time to happen before checking that nothing was posted.
		Thread.sleep(300);
		assertTrue(backend.packets().isEmpty());
		reportFromNotification("Standings page is empty");
		awaitPackets(1);
		List<JsonObject> sent = received("LOG");
		assertEquals(1, sent.size());
		assertEquals(1, received("ISSUE").size());
		assertEquals(1, backend.packets().size());
	}

	@Test
	public void aPacketReaching400KiBIsSentWithoutTheMessageThatWouldOverfillIt() throws Exception {
		loginFromList(0);
		char[] big = new char[150 * 1024];
		Arrays.fill(big, 'x');
		// Sends three messages of 150 KiB plus a one-digit prefix. Two fit under 400 KiB and the
		// third would pass it, so the packet goes out with two, the second starting with "1x".
		for (int i = 0; i < 3; i++) {
			Log.w("Big", i + new String(big));
		}
		awaitPackets(1);
		List<JsonObject> sent = received("LOG");
		assertEquals(2, sent.size());
		assertTrue(sent.get(1).getAsJsonObject("data").get("message").getAsString().startsWith("1x"));
	}

	@Test
	public void aMessageSixtySecondsAfterTheLastQueuedPacketSendsTheOpenOne() throws Exception {
		Session session = loginFromList(0).getActiveSession();
		Log.w("Feed", "first");
		// Backdates the session's last post by 59 s, one second short of the limit, so the second
		// message must not trigger a send.
		ReflectionHelpers.setField(session, "lastPostTime", System.currentTimeMillis() - 59000L);
		Log.w("Feed", "second");
		Thread.sleep(300);
		assertTrue(backend.packets().isEmpty());
		// At 60 s back, the third message sends the open packet holding all three logs.
		ReflectionHelpers.setField(session, "lastPostTime", System.currentTimeMillis() - 60000L);
		Log.w("Feed", "third");
		awaitPackets(1);
		assertEquals(3, received("LOG").size());
	}

	@Test
	public void logsBelowTheBackendsLevelAreDropped() throws Exception {
		// The backend level is set to WARNING before login, so info and debug are expected to be
		// dropped while warning and error pass.
		backend.application("prosports-qa").getAsJsonObject("configuration").addProperty("logging_level", "WARNING");
		loginFromList(0);
		Log.i("Feed", "info");
		Log.d("Feed", "debug");
		Log.w("Feed", "warning");
		Log.e("Feed", "error");
		Garbero.end();
		awaitPackets(1);
		List<JsonObject> sent = received("LOG");
		assertEquals(2, sent.size());
		assertEquals("WARNING", sent.get(0).getAsJsonObject("data").get("level").getAsString());
		assertEquals("ERROR", sent.get(1).getAsJsonObject("data").get("level").getAsString());
	}

	@Test
	public void aMessageOf400KiBIsStoredWhenNoPacketIsOpen() throws Exception {
		Session session = loginFromList(0).getActiveSession();
		session.getStorage().getPackets();
		char[] big = new char[400 * 1024];
		Arrays.fill(big, 'x');
		Log.w("Big", new String(big));
		Garbero.end();
		awaitPackets(1);
		// The single 400 KiB message arrives whole, neither split nor cut.
		assertEquals(400 * 1024, received("LOG").get(0).getAsJsonObject("data").get("message").getAsString().length());
	}
}
