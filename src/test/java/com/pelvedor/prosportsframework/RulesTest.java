/*
 * Tests the rules under the app's jobs, under Robolectric against the servers that
 * AppRun.servers() starts once for the class. Utils.refreshFeed is called directly and judged by
 * the time it returns and the file it writes. FeedManager.FeedParser reads a hand-written feed
 * file, and a ProgressWebView reports to a Handler. Other tests launch MainFragmentActivity and
 * reach list rows and article pages through row and openArticle, which poll with AppRun.waitFor. A
 * test that changes the default locale puts it back in a finally block so later tests see the old
 * one.
 */
package com.pelvedor.prosportsframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvedor.prosportsframework.activity.MainFragmentActivity;
import com.pelvedor.prosportsframework.utils.Const;
import com.pelvedor.prosportsframework.utils.DataCache;
import com.pelvedor.prosportsframework.utils.FeedManager;
import com.pelvedor.prosportsframework.utils.Utils;
import com.pelvedor.prosportsframework.view.ProgressWebView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The rules the jobs rest on: when a feed is downloaded again, and that every message number has a case. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {
	/**
	 * Shared by every test in the class, so the servers are started once rather than per test.
	 */
	@ClassRule
	public static final ExternalResource SERVERS = AppRun.servers();

	/**
	 * refreshFeed returns the server's modification time and writes the file only when that time
	 * is newer than the one passed in.
	 */
	@Test
	public void feedIsSavedOnlyWhenTheServersCopyIsNewer() throws Exception {
		String url = Const.SERVER_URL + "feeds/galleries.xml";
		File file = File.createTempFile("feed", ".xml");
		// Passing 0 as the known time makes any server copy newer, so the file must be written and
		// a positive time returned.
		long modified = Utils.refreshFeed(null, url, file.getPath(), 0);
		assertTrue(modified > 0);
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("<rss"));
		// Deleting the file lets the next call show that nothing is written, because the file
		// stays absent.
		file.delete();
		// With the same known time the server copy is not newer, so the result may not exceed it
		// and the file is not recreated.
		assertTrue(Utils.refreshFeed(null, url, file.getPath(), modified) <= modified);
		assertFalse(file.exists());
		// Adding an item changes the galleries feed on the server, so its time moves past modified
		// and the file is written again with the new title.
		AppRun.content.addItem("galleries", "Parade photos", "The parade.");
		assertTrue(Utils.refreshFeed(null, url, file.getPath(), modified) > modified);
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("Parade photos"));
	}

	/**
	 * An answer without a Last-Modified header counts as new and yields about the current time,
	 * while a failed request yields 0.
	 */
	@Test
	public void answerWithoutLastModifiedCountsAsNewAndFailureAsNot() throws Exception {
		long before = System.currentTimeMillis();
		// The nextgame answer has no Last-Modified header, so the result must be no earlier than
		// one second before the call; a null path means no file is written.
		assertTrue(Utils.refreshFeed(null, Const.SERVER_URL + "nextgame", null, before - 1) >= before - 1000);
		// A missing feed gives 0 rather than the known time 5 that was passed in.
		assertEquals(0, Utils.refreshFeed(null, Const.SERVER_URL + "feeds/none.xml", null, 5));
		// A connection to port 1 on the loopback address, where the test runs no server, must also
		// give 0.
		assertEquals(0, Utils.refreshFeed(null, "http://127.0.0.1:1/feeds/articles.xml", null, 5));
	}

	@Test
	public void unknownMessageNumbersFallToTheDefaultCase() {
		// -1 lies below the first ordinal and values().length lies one past the last, so both map
		// to MESSAGE_UNKNOWN, while an ordinal in range maps back to its own constant.
		assertEquals(Const.Msg.MESSAGE_UNKNOWN, Const.Msg.int2Enum(-1));
		assertEquals(Const.Msg.MESSAGE_UNKNOWN, Const.Msg.int2Enum(Const.Msg.values().length));
		assertEquals(Const.Msg.MESSAGE_CONNECTED, Const.Msg.int2Enum(Const.Msg.MESSAGE_CONNECTED.ordinal()));
	}

	/**
	 * Applied around each single test, unlike the class-wide servers rule.
	 */
	@Rule
	public final ExternalResource SETTLE = AppRun.settle();

	@Test
	public void feedItemsKeepTheirSlugsAndTheTextTheParserDeliversInChunks() throws Exception {
		File file = File.createTempFile("feed", ".xml");
		// The first item carries its image only as a name attribute and a link with an escaped
		// ampersand; the second carries its image as element text plus a caption, and both of
		// those hold entities.
		Files.write(file.toPath(), ("<rss><channel><item><title>Parade</title><imageUrl name=\"id=62\"/>"
				+ "<link>http://127.0.0.1/story?id=9&amp;page=2</link></item>"
				+ "<item><title>Fans</title><imageUrl>http://127.0.0.1/img?w=1&amp;h=2</imageUrl>"
				+ "<imageCaption>Park &amp; Ortiz</imageCaption></item></channel></rss>").getBytes("UTF-8"));
		// The feed reuses the article tag map from CONTENT_LIST but points at a local file URI, so
		// parsing needs no server.
		Const.Feed feed = new Const.Feed(Const.FeedType.ARTICLES, Const.CONTENT_LIST.getFeed(Const.FeedType.ARTICLES).getXMLTagMap());
		feed.setUrl(file.toURI().toString());
		ArrayList<DataCache> items = new ArrayList<DataCache>();
		// parse fills items in feed order and reports "success" as its result.
		assertEquals("success", new FeedManager.FeedParser(new Handler(Looper.getMainLooper()), items, feed).parse());
		file.delete();
		// The image from the attribute is kept as "id=62", and the id is the part after "id=",
		// which is "62".
		assertEquals("id=62", items.get(0).mImageUrl);
		assertEquals("62", items.get(0).mId);
		// The entity must be decoded and joined into one value, so the link reads "&page=2" with
		// nothing cut off at the entity.
		assertEquals("http://127.0.0.1/story?id=9&page=2", items.get(0).mLink);
		assertEquals("http://127.0.0.1/img?w=1&h=2", items.get(1).mImageUrl);
		// The second item's image and caption also go into its image and caption lists, one entry
		// each.
		assertEquals(Arrays.asList("http://127.0.0.1/img?w=1&h=2"), items.get(1).mImageList);
		assertEquals(Arrays.asList("Park & Ortiz"), items.get(1).mCaptionList);
	}

	/**
	 * A load must end with isLoading false and the Handler must get MESSAGE_WEBVIEW_PAGE_FINISHED.
	 */
	@Test
	public void webViewEndsItsLoadAndReportsThePageFinished() {
		// Holds the what value of each message the view sends, in arrival order.
		final List<Integer> messages = new ArrayList<Integer>();
		ProgressWebView web = new ProgressWebView(RuntimeEnvironment.getApplication());
		web.init(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				messages.add(m.what);
			}
		}, 0);
		// Set before loadUrl, so the shadow calls the client's start and finish callbacks when the
		// load happens.
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		web.loadUrl(Const.SERVER_URL + "pages/scores.html");
		// Runs the messages posted to the main looper, so the Handler has received them before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(web.isLoading());
		// The message list is the failure text, so a failing run shows which numbers arrived.
		assertTrue(messages.toString(), messages.contains(Const.Msg.MESSAGE_WEBVIEW_PAGE_FINISHED.ordinal()));
	}

	/** The list's row with this title, once it shows. */
	static View row(final MainFragmentActivity a, final String title) throws Exception {
		// A one-element array, so the anonymous Callable can hand back the row it finds.
		final View[] row = new View[1];
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) a.findViewById(android.R.id.list);
				// The list can be null before the layout exists; if several rows match, the last
				// one wins.
				for (int i = 0; list != null && i < list.getChildCount(); i++)
					if (((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString().equals(title))
						row[0] = list.getChildAt(i);
				return row[0] != null;
			}
		}, 10000);
		return row[0];
	}

	/** Opens the list's article with this title, and gives its page. */
	static View openArticle(final MainFragmentActivity a, final String title) throws Exception {
		// Waits first, so the row exists before the click.
		View row = row(a, title);
		ListView list = (ListView) a.findViewById(android.R.id.list);
		// The row's index among the list's children is passed as the click position.
		list.performItemClick(row, list.indexOfChild(row), 0);
		final View[] page = new View[1];
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ViewPager pager = (ViewPager) a.findViewById(R.id.view_pager);
				// JobsTest.page is asked for the pager's page for this title, and polling goes on
				// while the pager is absent.
				page[0] = pager == null ? null : JobsTest.page(pager, title);
				return page[0] != null;
			}
		}, 10000);
		return page[0];
	}

	/**
	 * With German as the default locale, the English feed date must still produce the same
	 * relative time in the list and the same formatted date in the article body.
	 */
	@Test
	public void feedDatesInEnglishReadTheSameOnADeviceInAnotherLanguage() throws Exception {
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMAN);
		try {
			final MainFragmentActivity a = AppRun.launch();
			String title = "Hawks rally late to beat Rivermouth 4-3";
			long published = Instant.parse("2026-12-12T22:40:00Z").toEpochMilli();
			View row = row(a, title);
			// The expected text uses the feed's publish time relative to now, at minute
			// resolution.
			assertEquals(DateUtils.getRelativeTimeSpanString(published, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString(),
					((TextView) row.findViewById(R.id.timestamp)).getText().toString());
			View page = openArticle(a, title);
			String body = shadowOf((ProgressWebView) page.findViewById(R.id.body)).getLastLoadDataWithBaseURL().data;
			// The pattern "d, yyyy 'at' h:m" has no zero padding, so for example 40 minutes after
			// the hour reads "h:40".
			assertTrue(body, body.contains(new SimpleDateFormat("d, yyyy 'at' h:m").format(published)));
		} finally {
			// Restores the locale even when an assertion fails, so other tests keep the old
			// default.
			Locale.setDefault(locale);
		}
	}

	/**
	 * A "#" in the body must appear encoded once as "%23", and a body whose paragraph breaks all
	 * come early must still be split into a second web view.
	 */
	@Test
	public void articleBodyEscapesAHashOnceAndSplitsWhenItsParagraphsLieEarly() throws Exception {
		StringBuilder tail = new StringBuilder();
		// 200 copies of a 33-character sentence make a tail of about 6600 characters after the
		// last paragraph break.
		for (int i = 0; i < 200; i++)
			tail.append("The long tail of the game story. ");
		AppRun.content.addItem("articles", "Hawks notebook", "Goal #1 came early.</p><p>Two.</p><p>Three.</p><p>" + tail);
		View page = openArticle(AppRun.launch(), "Hawks notebook");
		String body = shadowOf((ProgressWebView) page.findViewById(R.id.body)).getLastLoadDataWithBaseURL().data;
		// The split part is loaded into the view tagged "body_next_tag".
		String next = shadowOf((ProgressWebView) page.findViewWithTag("body_next_tag")).getLastLoadDataWithBaseURL().data;
		// "Goal %231" shows the hash encoded once; encoding it a second time would give "%25231"
		// and fail this check.
		assertTrue(body, body.contains("Goal %231 came early.") && body.contains("Three."));
		assertTrue(next, next.contains("The long tail of the game story."));
	}
}
