package com.garbero.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.garbero.android.logic.Client;
import com.garbero.android.ui.LoginActivity;
import com.garbero.android.ui.ProblemActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import servers.TesterBackend;

/** Starts the replacement backend and the SDK as the host app does; ends both after each test. */
public abstract class TesterTestBase {

	protected TesterBackend backend;
	protected Activity host;

	@Before
	public void startBackend() throws Exception {
		// The backend listens on a fixed port, so it is started and stopped around every test.
		backend = TesterBackend.start(TesterBackend.DEFAULT_PORT);
	}

	@After
	public void endAll() {
		// Runs even when the test has already ended the session itself.
		Garbero.end();
		backend.stop();
	}

	/** The host activity starts the SDK; identify is answered and the login screen asked for. */
	protected Intent startSdk() throws Exception {
		// The host's shadow records the activities the SDK asks it to start.
		host = Robolectric.buildActivity(Activity.class).setup().get();
		// The network is up before the SDK starts; the returned broadcast is not sent here.
		setNetwork(true);
		// Sticky, so a receiver registered later still gets it: 80 of 100, unplugged.
		host.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		Garbero.startNewSession(host, "prosports-qa", Garbero.Mode.QA);
		return awaitStarted("login screen");
	}

	/** Starts the SDK and opens the login screen it asks for, once the testers are listed. */
	protected LoginActivity openLoginScreen() throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, startSdk()).setup().get();
		final ListView users = (ListView) login.findViewByName("users_list");
		// The adapter stays null until the testers are listed.
		await("users list", new Callable<Boolean>() {
			public Boolean call() {
				return users.getAdapter() != null;
			}
		});
		return login;
	}

	/** Starts the SDK and logs in as a tester picked from the quick list. */
	protected Client loginFromList(int position) throws Exception {
		final LoginActivity login = openLoginScreen();
		ListView users = (ListView) login.findViewByName("users_list");
		// Position doubles as the item id.
		users.performItemClick(users.getChildAt(position), position, position);
		awaitOnline();
		await("login screen closed", new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		return Garbero.getClient();
	}

	/** The activity the host was last asked to start, once it has been. */
	protected Intent awaitStarted(String what) throws Exception {
		final Intent[] started = new Intent[1];
		await(what, new Callable<Boolean>() {
			public Boolean call() {
				// Each call takes the intent off the recorded list, so every start can be awaited
				// once only.
				started[0] = shadowOf(host).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	/** The tester taps the notification's report action and sends the message from the problem screen. */
	protected ProblemActivity reportFromNotification(String message) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// Drains what was started before, so the wait below sees only the problem screen.
		while (shadowOf(host).getNextStartedActivity() != null) {
			// the test cycle screen, left open
		}
		NotificationManager nm = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
		shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
		ProblemActivity screen = Robolectric.buildActivity(ProblemActivity.class, awaitStarted("problem screen")).setup().get();
		((EditText) screen.findViewByName("message_edit")).setText(message);
		screen.findViewByName("btn_next").performClick();
		return screen;
	}

	protected void awaitOnline() throws Exception {
		await("online session", new Callable<Boolean>() {
			public Boolean call() {
				Client c = Garbero.getClient();
				return c != null && c.getActiveSession() != null && !c.getActiveSession().isOffline();
			}
		});
	}

	/** Every message the backend holds of the group, in arrival order. */
	protected List<JsonObject> received(String group) {
		List<JsonObject> res = new ArrayList<JsonObject>();
		// Locks the list the backend appends to while it is read.
		synchronized (backend.packets()) {
			for (JsonObject p : backend.packets()) {
				for (JsonElement m : p.getAsJsonArray("messages")) {
					if (m.getAsJsonObject().get("group").getAsString().equals(group)) {
						res.add(m.getAsJsonObject());
					}
				}
			}
		}
		return res;
	}

	/** A mobile network, connected or not, as the active one; the CONNECTIVITY_ACTION broadcast that tells of it. */
	protected Intent setNetwork(boolean connected) {
		NetworkInfo ni = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		// The type name is set directly so that the info reads as MOBILE.
		ReflectionHelpers.setField(ni, "mTypeName", "MOBILE");
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ni);
		// Returned rather than sent; the caller decides whether to broadcast it.
		return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ni)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected);
	}

	/** Runs the main looper while worker threads and the backend do their part, until the condition holds. */
	protected static void await(String what, Callable<Boolean> condition) throws Exception {
		// Up to 500 rounds of 20 ms sleep, about 10 s plus looper time, before the test fails.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}
}
