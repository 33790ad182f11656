/*
 * Launches MainFragmentActivity and waits until the navigation adapter has entries and the article
 * list has rows. It then saves the screen to target/start.png, which the native graphics mode
 * draws with real pixels, and checks that the navigation labels and a feed title show. Last, it
 * finds the LoginActivity intent among the started activities, builds that screen and waits until
 * its users list has entries.
 */
package com.pelvedor.prosportsframework;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.garbero.android.ui.LoginActivity;
import com.pelvedor.prosportsframework.activity.MainFragmentActivity;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: the app opens, the splash runs through, the navigation and the first feed's list show. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@ClassRule
	public static final ExternalResource SERVERS = AppRun.servers();
	@Rule
	public final ExternalResource SETTLE = AppRun.settle();

	@Test
	public void opensWithNavigationAndArticles() throws Exception {
		final MainFragmentActivity a = AppRun.launch();
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// mAdapter is static, so it is read from the class rather than from a.
				return MainFragmentActivity.mAdapter.getCount() > 0 && ((ListView) a.findViewById(android.R.id.list)).getChildCount() > 0;
			}
		}, 10000);
		View screen = a.getWindow().getDecorView();
		// Saved and printed so a run leaves a picture and the visible texts to look at.
		AppRun.savePng(screen, "target/start.png");
		List<String> texts = AppRun.texts(screen);
		System.out.println("screen (target/start.png): " + texts);
		assertTrue(texts.contains("Articles"));
		assertTrue(texts.contains("Tweets"));
		assertTrue(texts.contains("Hawks rally late to beat Rivermouth 4-3"));
		Intent login;
		// Started intents come out in order, and each one before the LoginActivity intent is
		// skipped.
		do
			login = shadowOf(a).getNextStartedActivity();
		while (!login.getComponent().getClassName().equals(LoginActivity.class.getName()));
		final ListView testers = (ListView) Robolectric.buildActivity(LoginActivity.class, login).setup().get().findViewByName("users_list");
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The adapter fills after setup, so the test waits until it exists and has at
				// least one entry.
				return testers.getAdapter() != null && testers.getAdapter().getCount() > 0;
			}
		}, 10000);
		System.out.println("tester session: the login screen lists " + AppRun.texts(testers));
	}
}
