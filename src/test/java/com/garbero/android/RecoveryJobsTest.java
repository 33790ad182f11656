/*
 * Covers how the client recovers when things go wrong, against the fake backend. An uncaught
 * exception on a thread becomes a CRASH issue and ends the session. A report made while the
 * backend is stopped stays on disk until the backend restarts and a network broadcast arrives. An
 * update or a blocked version in the application record leads to a toast and notification, or to a
 * dialog that cannot be cancelled. A client that is finished and crashed before any login must not
 * throw.
 */
package com.garbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.garbero.android.logic.Client;
import com.garbero.android.session.Session;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import servers.TesterBackend;

/** Crash report, packets kept offline, update notice and block. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryJobsTest extends TesterTestBase {

	/**
	 * Passes once an issue of the given type is at the backend and at least one file has been
	 * uploaded. Until then it returns false and the wait continues.
	 */
	private void awaitIssue(final String type) throws Exception {
		await(type + " at the backend", new Callable<Boolean>() {
			public Boolean call() {
				for (JsonObject m : received("ISSUE")) {
					if (m.getAsJsonObject("data").get("type").getAsString().equals(type)) {
						return backend.files().size() > 0;
					}
				}
				return false;
			}
		});
	}

	@Test
	public void uncaughtExceptionReachesTheBackendAsACrash() throws Exception {
		Client client = loginFromList(0);
		// Throwing from a plain thread leaves the exception uncaught, so it reaches the default
		// uncaught-exception handler.
		Thread t = new Thread() {
			public void run() {
				throw new IllegalStateException("feed parser gave up");
			}
		};
		t.start();
		// The join ensures the throw has happened before waiting for the issue.
		t.join();
		awaitIssue("CRASH");
		JsonObject crash = received("ISSUE").get(0).getAsJsonObject("data");
		assertEquals("java.lang.IllegalStateException: feed parser gave up", crash.get("message").getAsString());
		assertTrue(crash.getAsJsonObject("debug_info").get("stacktrace").getAsString().contains("RecoveryJobsTest"));
		final Client c = client;
		await("session ended", new Callable<Boolean>() {
			public Boolean call() {
				return c.getActiveSession() == null;
			}
		});
	}

	@Test
	public void packetsStayOnDiskOfflineAndGoWhenTheBackendIsBack() throws Exception {
		final Session session = loginFromList(0).getActiveSession();
		backend.stop();
		reportFromNotification("Sent while the backend was down");
		await("offline session", new Callable<Boolean>() {
			public Boolean call() {
				return session.isOffline();
			}
		});
		// While offline, the report is kept as one packet in the session's storage.
		assertEquals(1, session.getStorage().getPackets().length);
		// Starts a new backend on the default port and reassigns the field, so later checks read
		// this one.
		backend = TesterBackend.start(TesterBackend.DEFAULT_PORT);
		// The connectivity broadcast built by setNetwork(true) is what prompts the stored packet
		// to be sent.
		host.sendBroadcast(setNetwork(true));
		awaitIssue("PROBLEM");
		assertEquals("Sent while the backend was down", received("ISSUE").get(0).getAsJsonObject("data").get("message").getAsString());
		assertFalse(session.isOffline());
	}

	@Test
	public void updateInTheLoginAnswerGivesTheNotice() throws Exception {
		// Adds an update to version number 2 to the application record before login, so the login
		// answer carries it.
		backend.application("prosports-qa").add("update", JsonParser.parseString(
				"{\"current_version\":{\"number\":2,\"name\":\"2.0\"},\"link\":\"http://127.0.0.1:18301/prosports-2.0.apk\",\"changelog\":\"faster feeds\"}"));
		loginFromList(0);
		await("update notice", new Callable<Boolean>() {
			public Boolean call() {
				return "A newer version than 1.0 (1) is ready; installing it is recommended.".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		boolean notified = false;
		for (Notification n : shadowOf((NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			notified |= "Update of ProSports".equals(String.valueOf(shadowOf(n).getContentTitle()));
		}
		assertTrue(notified);
	}

	@Test
	public void blockedVersionShowsTheBlock() throws Exception {
		backend.application("prosports-qa").add("blocked_versions", JsonParser.parseString("[1]"));
		openLoginScreen().findViewByName("btn_anon_login").performClick();
		await("block dialog", new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing()
						&& "Version 1.0 (1) of this application is blocked.".equals(String.valueOf(shadowOf(d).getMessage()));
			}
		});
		// The block dialog must not be cancelable.
		assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
	}

	@Test
	public void aClientFinishedOrCrashedBeforeAnyLoginDoesNotFail() throws Exception {
		Client client = new Client(RuntimeEnvironment.getApplication());
		// Calling finish and reportCrash on a client with no session must not throw, and the
		// session stays null.
		client.finish();
		client.reportCrash(new IllegalStateException("early crash"), "early crash");
		assertEquals(null, client.getActiveSession());
	}

	@Test
	public void theUpdateNoticeLeavesTheStatusNotificationAsItWas() throws Exception {
		backend.application("prosports-qa").add("update", JsonParser.parseString(
				"{\"current_version\":{\"number\":2,\"name\":\"2.0\"},\"link\":\"http://127.0.0.1:18301/prosports-2.0.apk\",\"changelog\":\"faster feeds\"}"));
		loginFromList(0);
		final NotificationManager nm = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
		await("update notification", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(nm).getAllNotifications().size() == 2;
			}
		});
		// Sends every delete intent, as a user dismissing the notifications would.
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if (n.deleteIntent != null) {
				n.deleteIntent.send();
			}
		}
		shadowOf(android.os.Looper.getMainLooper()).idle();
		int autoCancel = 0;
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			autoCancel += (n.flags & Notification.FLAG_AUTO_CANCEL) != 0 ? 1 : 0;
		}
		// After the deletes, exactly one of the two notifications carries FLAG_AUTO_CANCEL.
		assertEquals(1, autoCancel);
	}
}
