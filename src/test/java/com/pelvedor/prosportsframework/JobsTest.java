/*
 * Drives MainFragmentActivity through a user's jobs under Robolectric with native graphics. The
 * class rule starts the content, recommendations and tester servers once, and the per-test rule
 * lets AsyncTasks finish after each test. Each test launches the activity through AppRun.launch
 * into the field a. Helpers tap the navigation list, and tests poll the screen's TextViews or the
 * article pager through AppRun.waitFor, which idles the main looper in 20 ms steps until the given
 * limit of 10 seconds.
 */
package com.pelvedor.prosportsframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.pelvedor.prosportsframework.activity.MainFragmentActivity;
import com.pelvedor.prosportsframework.fragments.HorizontalListFragment;
import com.pelvedor.prosportsframework.utils.Const;
import com.pelvedor.prosportsframework.view.ProgressWebView;

import java.util.concurrent.Callable;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The app's jobs, each run as a user runs it, against the replacement content server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest {
	/**
	 * The activity under test; each test sets it from AppRun.launch before any helper reads it.
	 */
	MainFragmentActivity a;

	/** Taps navigation entry position, as a finger on the navigation list does. */
	void tapNav(int position) {
		ListView nav = (ListView) a.findViewById(R.id.nav_listview);
		// Row id 0 is passed, and the row must already be laid out, since getChildAt returns only
		// the rows the list holds as children.
		nav.performItemClick(nav.getChildAt(position), position, 0);
	}

	/**
	 * Returns a condition rather than a result, so each waitFor poll gathers the list's visible
	 * texts again and sees rows loaded later.
	 */
	Callable<Boolean> listShows(final String title) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return AppRun.texts(a.findViewById(android.R.id.list)).contains(title);
			}
		};
	}

	/** The pager's page whose headline is title, or null. */
	static View page(ViewPager pager, String title) {
		// Only pages the pager currently holds as children are searched, so any other page yields
		// null.
		for (int i = 0; i < pager.getChildCount(); i++) {
			TextView t = (TextView) pager.getChildAt(i).findViewById(R.id.title);
			if (t != null && t.getText().toString().equals(title))
				return pager.getChildAt(i);
		}
		return null;
	}

	/**
	 * Servers start once for the class and stop after its last test; SETTLE runs after every test.
	 */
	@ClassRule
	public static final ExternalResource SERVERS = AppRun.servers();
	@Rule
	public final ExternalResource SETTLE = AppRun.settle();

	@Test
	public void newsListsShowTheirFeedsAndRefreshWhenTheServerHasNewer() throws Exception {
		a = AppRun.launch();
		// The launch screen is expected to list this headline.
		AppRun.waitFor(listShows("Hawks rally late to beat Rivermouth 4-3"), 10000);
		tapNav(1);
		AppRun.waitFor(listShows("Beat blog: what the late rally tells us"), 10000);
		// A newer blog item is added on the server, and tapping the same entry again must bring it
		// in.
		AppRun.content.addItem("blogs", "Trade deadline primer", "Who might move.");
		tapNav(1);
		AppRun.waitFor(listShows("Trade deadline primer"), 10000);
		ListView list = (ListView) a.findViewById(android.R.id.list);
		// The new item must be the first row, above the older posts.
		assertEquals("Trade deadline primer", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void articleShowsItsPartsAndSwipesToTheNext() throws Exception {
		a = AppRun.launch();
		AppRun.waitFor(listShows("Hawks rally late to beat Rivermouth 4-3"), 10000);
		ListView list = (ListView) a.findViewById(android.R.id.list);
		// Tapping the first row should open the article pager at that item, page 0.
		list.performItemClick(list.getChildAt(0), 0, 0);
		final ViewPager[] pager = new ViewPager[1];
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				pager[0] = (ViewPager) a.findViewById(R.id.view_pager);
				return pager[0] != null && pager[0].getChildCount() > 0;
			}
		}, 10000);
		assertEquals(0, pager[0].getCurrentItem());
		View page = page(pager[0], "Hawks rally late to beat Rivermouth 4-3");
		assertEquals("Hawks rally late to beat Rivermouth 4-3", ((TextView) page.findViewById(R.id.title)).getText().toString());
		assertEquals("By Dana Reyes, Staff Writer", ((TextView) page.findViewById(R.id.byline)).getText().toString());
		// Body and photo are read from the HTML last passed to loadDataWithBaseURL on each web
		// view.
		String body = shadowOf((ProgressWebView) page.findViewById(R.id.body)).getLastLoadDataWithBaseURL().data;
		assertTrue(body, body.contains("scored twice in the final five minutes"));
		String photo = shadowOf((ProgressWebView) page.findViewById(R.id.photo)).getLastLoadDataWithBaseURL().data;
		assertTrue(photo, photo.contains(Const.SERVER_URL + "img/a1.png"));
		// After the swipe to page 1, the wait ends once the pager reports it and holds the next
		// article's page.
		pager[0].setCurrentItem(1);
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pager[0].getCurrentItem() == 1 && page(pager[0], "Ortiz named rookie of the month") != null;
			}
		}, 10000);
	}

	@Test
	public void webPageEntryLoadsItsPage() throws Exception {
		a = AppRun.launch();
		// Entry 5 is expected to be a web page, whose URL on the content server and bar title are
		// checked.
		tapNav(5);
		final ProgressWebView[] web = new ProgressWebView[1];
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				web[0] = (ProgressWebView) a.findViewById(R.id.webview);
				return web[0] != null;
			}
		}, 10000);
		assertEquals(Const.SERVER_URL + "pages/scores.html", shadowOf(web[0]).getLastLoadedUrl());
		assertEquals("Scores", ((TextView) a.findViewById(R.id.bar_title)).getText().toString());
	}

	@Test
	public void contactUsStartsAnEmail() throws Exception {
		a = AppRun.launch();
		// The last entry, counted from the content list, is the contact entry.
		tapNav(Const.CONTENT_LIST.getNavCount() - 1);
		Intent chooser;
		// Other started activities are skipped until the chooser comes up.
		do
			chooser = shadowOf(a).getNextStartedActivity();
		while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
		// The chooser wraps the SEND intent, whose first recipient is checked.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("feedback@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void nextGameCheckReadsTheServer() throws Exception {
		// The static flag is cleared first, so only this launch's check against the server, which
		// now has a game under way, can set it.
		Const.IS_GAME_ACTIVE = false;
		AppRun.content.startGame("Lakeport");
		a = AppRun.launch();
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Const.IS_GAME_ACTIVE;
			}
		}, 10000);
	}

	@Test
	public void adStandInSitsInTheAdContainer() throws Exception {
		a = AppRun.launch();
		// The ad container's first child is expected to be an AdView with the configured unit id.
		ViewGroup container = (FrameLayout) a.findViewById(R.id.ad_container);
		AdView ad = (AdView) container.getChildAt(0);
		assertEquals(Const.DFP_ADUNIT, ad.getAdUnitId());
	}

	@Test
	public void lostConnectionShowsTheWarning() throws Exception {
		a = AppRun.launch();
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both the active network and the mobile network are cleared before the change is
		// broadcast, so the app finds no connection and should show connection_dialog with the
		// warning text.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.getSupportFragmentManager().findFragmentByTag("connection_dialog") != null;
			}
		}, 10000);
		DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("connection_dialog");
		assertTrue(AppRun.texts(dialog.getDialog().getWindow().getDecorView()).contains(a.getString(R.string.msg_warning_connection)));
	}

	@Test
	public void horizontalListTakesACellErrorThatArrivesAfterItsViewIsGone() throws Exception {
		a = AppRun.launch();
		HorizontalListFragment strip = new HorizontalListFragment();
		a.getSupportFragmentManager().beginTransaction().add(R.id.content_container, strip).commit();
		a.getSupportFragmentManager().executePendingTransactions();
		// The handler is taken while the fragment is still attached; the fragment is then removed.
		Handler handler = strip.getHandler();
		a.getSupportFragmentManager().beginTransaction().remove(strip).commit();
		a.getSupportFragmentManager().executePendingTransactions();
		// A webview error message with both arguments 0 is sent after removal; idling delivers it,
		// and the test passes as long as no exception is thrown.
		handler.sendMessage(Message.obtain(handler, Const.Msg.MESSAGE_WEBVIEW_RECEIVED_ERROR.ordinal(), 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
