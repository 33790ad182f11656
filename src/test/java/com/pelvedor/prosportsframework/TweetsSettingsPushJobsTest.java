/*
 * Drives the app's tweets screen, Twitter profile picker, settings screen and push handling in
 * Robolectric the way a user would, against the content server that the SERVERS rule starts. Each
 * test first calls launch(), which sets the activity field a and binds prefs to the "prefs.dat"
 * store. It then moves around with tapNav, using the drawer positions TWEETS and SETTINGS, and
 * reads results back through polling helpers built on AppRun.waitFor. tweets() renders every
 * adapter row to a "@name text" string, which waitForTweets and the assertions compare against.
 * Tests that need a cold start empty the fragments' static caches with clearStatic before
 * launching, because static fields outlive any one activity in the test JVM.
 */
package com.pelvedor.prosportsframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Adapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvedor.prosportsframework.activity.MainFragmentActivity;
import com.pelvedor.prosportsframework.fragments.TweetsFragment;
import com.pelvedor.prosportsframework.fragments.TwitterProfilesFragment;
import com.pelvedor.prosportsframework.gcm.GcmBroadcastReciever;
import com.pelvedor.prosportsframework.utils.Const;
import com.pelvedor.prosportsframework.utils.NotificationUtils;
import com.pelvedor.prosportsframework.view.ProgressWebView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import servers.ContentServer;

/** Tweets, twitter profiles, settings, push: each run as a user runs it, against the content server. */
@RunWith(RobolectricTestRunner.class)
public class TweetsSettingsPushJobsTest {
	/**
	 * Indexes into the navigation ListView's children. tapNav clicks the child at that index, so
	 * these values must follow the drawer's row order.
	 */
	static final int TWEETS = 3, SETTINGS = 11;
	/**
	 * Both fields are replaced by each launch(), and every helper reads them, so launch() must run
	 * before any helper is called.
	 */
	MainFragmentActivity a;
	SharedPreferences prefs;

	void tapNav(int position) {
		// getChildAt counts only the rows currently laid out, so position is relative to the first
		// visible row, not to the adapter.
		ListView nav = (ListView) a.findViewById(R.id.nav_listview);
		nav.performItemClick(nav.getChildAt(position), position, 0);
	}

	/** The tweet rows as the adapter draws them: "@name text", newest first. */
	List<String> tweets() {
		ListView list = (ListView) a.findViewById(R.id.tweets_list);
		List<String> out = new ArrayList<String>();
		// A missing list or adapter yields an empty list instead of an exception, so waitForTweets
		// can poll before the Tweets screen exists.
		Adapter adapter = list == null ? null : list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Each row is built fresh with no convertView, so the text is what the adapter gives
			// for that position, whether or not the row is on screen.
			View row = adapter.getView(i, null, list);
			// For example, a row reads "@PSF_Coach Proud of the group tonight. We stuck with it.".
			out.add(text(row, R.id.twitter_profile_name) + " " + text(row, R.id.tweet_text));
		}
		return out;
	}

	static String text(View v, int id) {
		// Throws if id is not found under v or is not a TextView.
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Holds until exactly count rows are drawn and, when from is not null, row 0 (the newest)
	 * starts with it. The && skips t.get(0) whenever the size is wrong.
	 */
	void waitForTweets(final int count, final String from) throws Exception {
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				List<String> t = tweets();
				return t.size() == count && (from == null || t.get(0).startsWith(from));
			}
		}, 10000);
	}

	/** Opens the profile list with the edit button, taps the rows of the given profiles, and goes back. */
	void toggleProfiles(int... rows) throws Exception {
		// The profile rows appear only after the list loads, so the wait requires one laid-out row
		// per entry of Const.TWITTER_PROFILES before any row is touched.
		a.findViewById(R.id.edit_button).performClick();
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) a.findViewById(android.R.id.list);
				return list != null && list.getChildCount() == Const.TWITTER_PROFILES.length;
			}
		}, 10000);
		ListView list = (ListView) a.findViewById(android.R.id.list);
		for (int row : rows) {
			// Rows follow Const.TWITTER_PROFILES order, and the assert stops the test before
			// clicking a row that shows a different profile.
			assertEquals("@" + Const.TWITTER_PROFILES[row], text(list.getChildAt(row), R.id.twitter_profile_name));
			// Each click flips that profile's switch. Passing the same row in two calls restores
			// it, as profileSwitchesRemoveAndBringBackTheirTweets does with row 1.
			list.getChildAt(row).performClick();
		}
		// Back leaves the list so the tweets screen can be checked with the new selection.
		a.onBackPressed();
	}

	void waitForPref(final String key, final String value) throws Exception {
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A missing key reads as "". value must not be null.
				return value.equals(prefs.getString(key, ""));
			}
		}, 10000);
	}

	void waitForView(final int id) throws Exception {
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.findViewById(id) != null;
			}
		}, 10000);
	}

	/**
	 * Started once for the whole class. tweetsOfTheOtherProfilesShowWhenOneProfileFailsToLoad
	 * replaces AppRun.content with a new server and puts back a fresh one in its finally block.
	 */
	@ClassRule
	public static final ExternalResource SERVERS = AppRun.servers();
	@Rule
	public final ExternalResource SETTLE = AppRun.settle();

	void launch() throws Exception {
		a = AppRun.launch();
		// The same file the app writes notificationsOn and PROPERTY_REG_ID to.
		prefs = a.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE);
	}

	@Test
	public void tweetsOfTheProfilesShowNewestFirstWithNamesPicturesAndTimes() throws Exception {
		launch();
		tapNav(TWEETS);
		// Seven tweets across all profiles, sorted newest first, so index 0 is the latest post.
		waitForTweets(7, null);
		List<String> t = tweets();
		// Rows 2, 4 and 5 are not checked. The checked rows fix both the order across profiles and
		// the "@name text" layout.
		assertEquals("@PSF_Beat Park says the wrist is fine and he will play Tuesday.", t.get(0));
		assertEquals("@PSF_Coach Proud of the group tonight. We stuck with it.", t.get(1));
		assertEquals("@PSF_Team FINAL: Hawks 4, Rivermouth 3. Ortiz with the winner at 19:19 of the third!", t.get(3));
		assertEquals("@PSF_Team Five-game homestand starts Tuesday against Lakeport.", t.get(6));
		ListView list = (ListView) a.findViewById(R.id.tweets_list);
		View first = list.getAdapter().getView(0, null, list);
		// The expected text uses the same DateUtils call with the current clock at minute
		// resolution, so the match does not depend on how long ago the date lies.
		long posted = Instant.parse("2026-12-13T01:40:00Z").toEpochMilli();
		assertEquals(DateUtils.getRelativeTimeSpanString(posted, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString(), text(first, R.id.tweet_time));
		// A non-null drawable means the profile picture was set on the row.
		assertNotNull(((ImageView) first.findViewById(R.id.twitter_profile_image)).getDrawable());
	}

	@Test
	public void profileSwitchesRemoveAndBringBackTheirTweets() throws Exception {
		launch();
		tapNav(TWEETS);
		waitForTweets(7, null);
		// Row 1 is expected to be PSF_Coach: its 2 tweets go, leaving 7 - 2 = 5, with PSF_Beat's
		// tweet newest.
		toggleProfiles(1);
		waitForTweets(5, "@PSF_Beat");
		assertTrue(tweets().toString(), !tweets().toString().contains("@PSF_Coach"));
		// Turning off rows 0 and 2 as well leaves no profile on, and so no tweets.
		toggleProfiles(0, 2);
		waitForTweets(0, null);
		// Opening Tweets with nothing selected must show the no-profiles toast.
		tapNav(TWEETS);
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.getString(R.string.msg_twitter_no_profiles_selected).equals(ShadowToast.getTextOfLatestToast());
			}
		}, 10000);
		// Row 1 alone back on gives Coach's 2 tweets.
		toggleProfiles(1);
		waitForTweets(2, "@PSF_Coach");
	}

	@Test
	public void tweetsOfTheOtherProfilesShowWhenOneProfileFailsToLoad() throws Exception {
		// The content data is copied to a fresh folder under target without
		// psf_coach-profile.json, so the Coach profile cannot load while everything else is served
		// as usual.
		Path data = Files.createTempDirectory(Paths.get("target"), "content"), from = Paths.get("stubs/servers/data/content");
		// Files.walk lists each folder before its contents, so folders are created before their
		// files. The root maps to data itself, which REPLACE_EXISTING allows only while data is
		// still empty.
		for (Path f : Files.walk(from).collect(Collectors.toList()))
			if (!f.endsWith("psf_coach-profile.json"))
				Files.copy(f, data.resolve(from.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
		// The new server must listen on the port that the app's SERVER_URL names.
		int port = Uri.parse(Const.SERVER_URL).getPort();
		AppRun.content.stop();
		// The server is restarted with content.data naming the copy. The finally block undoes this
		// in the same order.
		System.setProperty("content.data", data.toString());
		AppRun.content = ContentServer.start(port);
		try {
			// Both caches are emptied so profiles are fetched anew from the restarted server, as
			// in a new process.
			clearStatic(TwitterProfilesFragment.class, "mProfiles");
			clearStatic(TwitterProfilesFragment.class, "mFetchingFor");
			launch();
			// The activity's own preferences hold one boolean per profile name. All are set false
			// so the tweets screen starts empty.
			SharedPreferences profiles = a.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor off = profiles.edit();
			for (String name : Const.TWITTER_PROFILES)
				off.putBoolean(name, false);
			off.commit();
			tapNav(TWEETS);
			waitForTweets(0, null);
			// the profile list: each row keeps its own profile's switch
			a.findViewById(R.id.edit_button).performClick();
			// Only 2 rows appear, because the Coach profile did not load, so Beat moves up to row
			// 1.
			AppRun.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					ListView list = (ListView) a.findViewById(android.R.id.list);
					return list != null && list.getChildCount() == 2;
				}
			}, 10000);
			View beat = ((ListView) a.findViewById(android.R.id.list)).getChildAt(1);
			assertEquals("@PSF_Beat", text(beat, R.id.twitter_profile_name));
			// The click must switch PSF_Beat on and leave PSF_Coach's stored false untouched,
			// which checks that each row keeps its own profile's switch.
			beat.performClick();
			assertTrue(profiles.getBoolean("PSF_Beat", false));
			assertTrue(!profiles.getBoolean("PSF_Coach", true));
			// With the stored switches removed, the tweets screen is expected to show the 5 tweets
			// of the profiles that loaded and none from Coach.
			profiles.edit().clear().commit();
			tapNav(TWEETS);
			waitForTweets(5, "@PSF_Beat");
			assertTrue(tweets().toString(), !tweets().toString().contains("@PSF_Coach"));
		} finally {
			// Runs even after a failed assert, so later tests get the full data and an empty
			// profile cache.
			AppRun.content.stop();
			System.clearProperty("content.data");
			AppRun.content = ContentServer.start(port);
			clearStatic(TwitterProfilesFragment.class, "mProfiles");
		}
	}

	@Test
	public void settingsSwitchShowsAndChangesTheServerStateAndBarsOpenPages() throws Exception {
		NotificationUtils.savedNotifyToken = null;		// a first start: no token from an earlier test's start
		launch();
		// After a first start push is on, and the registration id read next is the token the
		// server tracks.
		waitForPref("notificationsOn", "true");
		final String token = prefs.getString(MainFragmentActivity.PROPERTY_REG_ID, "");
		tapNav(SETTINGS);
		waitForView(R.id.label_switch);
		CompoundButton push = (CompoundButton) a.findViewById(R.id.label_switch);
		assertTrue(push.isChecked());
		// Turning the switch off must update the stored flag and also reach the server, which then
		// reports tokenState(token) as FALSE.
		push.performClick();
		waitForPref("notificationsOn", "false");
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.FALSE.equals(AppRun.content.tokenState(token));
			}
		}, 10000);

		a.findViewById(R.id.aboutBar).performClick();
		waitForView(R.id.webview);
		// The About bar opens a web view on SERVER_URL plus aboutURL and sets the bar title.
		assertEquals(Const.SERVER_URL + a.getString(R.string.aboutURL), shadowOf((ProgressWebView) a.findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals(a.getString(R.string.title_about), text(a.getWindow().getDecorView(), R.id.bar_title));
		// Back returns to settings, and the Privacy bar is then checked the same way.
		a.onBackPressed();
		waitForView(R.id.privacyBar);
		a.findViewById(R.id.privacyBar).performClick();
		waitForView(R.id.webview);
		assertEquals(Const.SERVER_URL + a.getString(R.string.privacyURL), shadowOf((ProgressWebView) a.findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals(a.getString(R.string.title_privacy), text(a.getWindow().getDecorView(), R.id.bar_title));
	}

	@Test
	public void pushRegistersTheDeviceAndAMessageShowsANotificationThatOpensTheApp() throws Exception {
		launch();
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				String token = prefs.getString(MainFragmentActivity.PROPERTY_REG_ID, "");
				// Registration counts as done only when an id is stored and the server reports
				// that token as on.
				return token.length() > 0 && Boolean.TRUE.equals(AppRun.content.tokenState(token));
			}
		}, 10000);
		// A broadcast shaped as GCM delivers one, carrying the package category. idle() then runs
		// the main-looper work it queued.
		a.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(a.getPackageName()).putExtra("message", "Puck drop in 10 minutes"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by the receiver's fixed NOTIFICATION_ID.
		Notification n = shadowOf(nm).getNotification(GcmBroadcastReciever.NOTIFICATION_ID);
		assertEquals("Puck drop in 10 minutes", shadowOf(n).getContentText().toString());
		// Sending its content intent stands in for the user's tap. The activity started must be
		// the class that Const.NOTIFICATION_INTENT_CLASS_NAME names.
		n.contentIntent.send();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Const.NOTIFICATION_INTENT_CLASS_NAME, started.getComponent().getClassName());
	}

	/** Empties one of the app's static caches, as a new process starts without it. */
	static void clearStatic(Class<?> owner, String field) throws Exception {
		java.lang.reflect.Field f = owner.getDeclaredField(field);
		f.setAccessible(true);
		// A List is emptied in place, so any code already holding that list sees it empty.
		// Anything else, null included, is set to null; a primitive field would throw here.
		if (f.get(null) instanceof List)
			((List<?>) f.get(null)).clear();
		else
			f.set(null, null);
	}

	@Test
	public void tweetTimesReadOnADeviceInAnotherLanguage() throws Exception {
		Locale locale = Locale.getDefault();
		// The default locale is swapped and restored in finally so German does not leak into later
		// tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			// Both are static caches. Clearing them makes the screen rebuild its rows under the
			// German locale.
			clearStatic(TweetsFragment.class, "mTweetsAdapter");
			clearStatic(TweetsFragment.class, "mTweets");
			launch();
			tapNav(TWEETS);
			waitForTweets(7, null);
			ListView list = (ListView) a.findViewById(R.id.tweets_list);
			long posted = Instant.parse("2026-12-13T01:40:00Z").toEpochMilli();
			// Both sides format under the German default, so the check is that the app's time text
			// follows the device language.
			assertEquals(DateUtils.getRelativeTimeSpanString(posted, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString(),
					text(list.getAdapter().getView(0, null, list), R.id.tweet_time));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void profileListOpenedAgainBeforeItsFetchEndsShowsEachProfileOnce() throws Exception {
		// A cold cache makes the first opening of the list start a fetch.
		clearStatic(TwitterProfilesFragment.class, "mProfiles");
		clearStatic(TwitterProfilesFragment.class, "mFetchingFor");
		launch();
		tapNav(TWEETS);
		waitForView(R.id.tweets_list);
		// First pass: open the list, let the looper run and back out. Second pass: open it again,
		// so the second list shows while the first fetch may still be running.
		for (int i = 0; i < 2; i++) {
			a.findViewById(R.id.edit_button).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			if (i == 0)
				a.onBackPressed();
		}
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) a.findViewById(android.R.id.list);
				// The >= ends the wait even if duplicate rows have arrived.
				return list != null && list.getAdapter().getCount() >= Const.TWITTER_PROFILES.length;
			}
		}, 10000);
		// The sleep and second idle give a late fetch time to add rows before the count must equal
		// the profile count exactly.
		Thread.sleep(1000);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(Const.TWITTER_PROFILES.length, ((ListView) a.findViewById(android.R.id.list)).getAdapter().getCount());
	}
}
