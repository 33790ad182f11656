/*
 * Drives the login screen and the client configuration under Robolectric against the fake backend.
 * Each login test opens the login screen, acts on views looked up by name and waits for the client
 * to be online. It then checks that the active session key maps to the expected e-mail in the
 * backend's session map. The wrong-password test instead waits for the error dialog and checks
 * that no session exists. The configuration test swaps the raw resource the config is read from,
 * then restores the real one.
 */
package com.garbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.widget.EditText;
import android.widget.ListView;

import com.garbero.android.logic.Client;
import com.garbero.android.logic.ClientConfig;
import com.garbero.android.logic.Constants;
import com.garbero.android.ui.LoginActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start and identify, tester login: quick list, e-mail and password, wrong password, anonymous. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest extends TesterTestBase {

	@Test
	public void identifyListsTheTestersAndQuickLoginGetsTheBackendsKey() throws Exception {
		// A one-element Boolean array so the anonymous listener can write the result. It stays
		// null if the callback never runs.
		final Boolean[] finished = new Boolean[1];
		Garbero.setListener(new Garbero.Listener() {
			public void onLoginFinished(boolean ok) {
				finished[0] = ok;
			}

			public void onProblemReported(String message) {
			}
		});
		ListView users = (ListView) openLoginScreen().findViewByName("users_list");
		assertEquals(2, users.getAdapter().getCount());
		// Taps the second of the two listed testers, which is expected to log in as bob.
		users.performItemClick(users.getChildAt(1), 1, 1);
		awaitOnline();
		String key = Garbero.getClient().getActiveSession().getSessionKey();
		assertEquals("bob@prosports.test", backend.sessions().get(key).get("email").getAsString());
		assertEquals(Boolean.TRUE, finished[0]);
		// Clears the static listener so that later tests do not write into this test's array.
		Garbero.setListener(null);
	}

	@Test
	public void emailAndPasswordLogIn() throws Exception {
		LoginActivity login = openLoginScreen();
		((EditText) login.findViewByName("email_edit")).setText("ann@prosports.test");
		((EditText) login.findViewByName("password_edit")).setText("ann-secret");
		login.findViewByName("btn_login").performClick();
		awaitOnline();
		Client client = Garbero.getClient();
		assertEquals("ann@prosports.test", backend.sessions().get(client.getActiveSession().getSessionKey()).get("email").getAsString());
		assertFalse(client.getActiveSession().isAnonymous());
	}

	@Test
	public void wrongPasswordShowsTheDialogAndKeepsTheSession() throws Exception {
		final LoginActivity login = openLoginScreen();
		((EditText) login.findViewByName("email_edit")).setText("ann@prosports.test");
		((EditText) login.findViewByName("password_edit")).setText("guess");
		login.findViewByName("btn_login").performClick();
		await("wrong-credentials dialog", new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && "Wrong e-mail or password.".equals(
						String.valueOf(org.robolectric.Shadows.shadowOf(d).getMessage()));
			}
		});
		// After the refusal the screen stays open, the session remains offline and the backend
		// holds no session.
		assertFalse(login.isFinishing());
		assertTrue(Garbero.getClient().getActiveSession().isOffline());
		assertTrue(backend.sessions().isEmpty());
	}

	@Test
	public void anonymousLoginIsLetIn() throws Exception {
		openLoginScreen().findViewByName("btn_anon_login").performClick();
		awaitOnline();
		Client client = Garbero.getClient();
		assertTrue(client.getActiveSession().isAnonymous());
		assertEquals(Constants.ANONYMOUS_EMAIL, backend.sessions().get(client.getActiveSession().getSessionKey()).get("email").getAsString());
	}

	@Test
	public void theConfigurationIsLoadedAndAnUnknownModeLeavesTheDefault() throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		ClientConfig.get().load(app);
		assertTrue(ClientConfig.get().isConfigLoaded());
		// Wraps the app so that getResources returns Resources whose openRawResource serves the
		// same fixed text for any id. That text has a lowercase mode and a different server URL.
		Context lowercaseMode = new ContextWrapper(app) {
			public Resources getResources() {
				Resources res = app.getResources();
				return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
					public InputStream openRawResource(int id) {
						return new ByteArrayInputStream("MODE=qa\nSERVER_URL=http://127.0.0.1:18399/\n".getBytes());
					}
				};
			}
		};
		try {
			ClientConfig.get().load(lowercaseMode);
			assertEquals("http://127.0.0.1:18399/", ClientConfig.get().getServerUrl());
			// With the unrecognised mode, feedback remains allowed, while the server URL is still
			// read from the text.
			assertTrue(ClientConfig.get().allowsFeedback());
		} finally {
			// Reloads the real configuration even when an assertion fails, because the
			// ClientConfig.get() instance is shared with later tests.
			ClientConfig.get().load(app);
		}
	}
}
