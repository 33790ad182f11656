package com.pelvedor.prosportsframework;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbero.android.Garbero;
import com.pelvedor.prosportsframework.activity.MainFragmentActivity;
import com.pelvedor.prosportsframework.utils.Const;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import servers.ContentServer;
import servers.RecommendationsServer;
import servers.TesterBackend;

/** Test host: the replacement servers, the app started as Android starts it, and a look at its screen. */
public class AppRun {
	public static ContentServer content;
	static RecommendationsServer recommendations;
	static TesterBackend tester;
	/** The last start's controller, to end it as Android ends an activity. */
	static ActivityController<MainFragmentActivity> started;

	/** The content server on the app's setting's port; the recommendations server and the tester backend on theirs. */
	public static void startServers() throws Exception {
		// Listens on the port in the app's server URL, so the app's requests reach it.
		content = ContentServer.start(Uri.parse(Const.SERVER_URL).getPort());
		recommendations = RecommendationsServer.start(RecommendationsServer.PORT);
		tester = TesterBackend.start(TesterBackend.DEFAULT_PORT);
	}

	/** The replacement servers around a test class, as its @ClassRule. */
	public static ExternalResource servers() {
		return new ExternalResource() {
			protected void before() throws Exception {
				startServers();
			}

			protected void after() {
				stopServers();
			}
		};
	}

	/** Around each test: the app's AsyncTasks finish and deliver their results while the test's application still stands. */
	public static ExternalResource settle() {
		return new ExternalResource() {
			protected void after() {
				// The serial executor runs tasks in order, so this marker runs only after every
				// task queued before it.
				final CountDownLatch done = new CountDownLatch(1);
				AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
					public void run() {
						done.countDown();
					}
				});
				try {
					// If 20 s pass first, the rule goes on without failing.
					done.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				// Delivers the results the tasks posted to the main thread.
				shadowOf(Looper.getMainLooper()).idle();
			}
		};
	}

	public static void stopServers() {
		content.stop();
		recommendations.stop();
		tester.stop();
		// The SDK is ended after the servers stop.
		Garbero.end();
	}

	/** Starts MainFragmentActivity and runs the splash through. */
	public static MainFragmentActivity launch() throws Exception {
		// Kept so a test can end this start as Android would.
		ActivityController<MainFragmentActivity> c = started = Robolectric.buildActivity(MainFragmentActivity.class).setup();
		final MainFragmentActivity a = c.get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.getSupportFragmentManager().findFragmentByTag("primary_splash_dialog") == null;
			}
		}, 10000);
		return a;
	}

	/** Runs the main looper, with the app's own threads working, until the condition holds. */
	public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
		// Deadline in nanoseconds: 10000 ms is 10,000,000,000 ns. The condition is checked at
		// least once, and each round advances the looper clock by 20 ms.
		for (long end = System.nanoTime() + millis * 1000000L; ; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call())
				return;
			if (System.nanoTime() > end)
				throw new AssertionError("timed out waiting");
		}
	}

	/** The texts of the shown TextViews, in screen order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	static void collect(View v, List<String> out) {
		// A view that is not visible hides its whole subtree; empty texts are left out.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	public static void savePng(View v, String path) throws IOException {
		// The view must be laid out; a zero width or height makes the bitmap call throw.
		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(path);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
