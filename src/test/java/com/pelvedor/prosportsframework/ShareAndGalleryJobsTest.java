/*
 * Runs galleries, video, sharing, Twitter sign-in, bookmarks and the contest as a user would,
 * against the content server that AppRun.servers() starts once for the class. Most tests first set
 * the field a with AppRun.launch(), because open, fragment and openShareDialog all read it. open
 * clicks a navigation entry and then a list item, and shownPage and fragment poll through
 * AppRun.waitFor with a 10-second limit until a pager page or a tagged fragment appears. The
 * checks then look at started intents and services, shadow web view loads, SharedPreferences in
 * "prefs.dat", the bookmark store and what AppRun.content recorded on the server side.
 */
package com.pelvedor.prosportsframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.VideoView;

import com.pelvedor.prosportsframework.activity.MainFragmentActivity;
import com.pelvedor.prosportsframework.activity.TwitterCallbackActivity;
import com.pelvedor.prosportsframework.activity.VideoPlayNDN;
import com.pelvedor.prosportsframework.fragments.DialogFactory;
import com.pelvedor.prosportsframework.fragments.GalleryDialogFragment;
import com.pelvedor.prosportsframework.services.BackgroundService;
import com.pelvedor.prosportsframework.utils.BookMark;
import com.pelvedor.prosportsframework.utils.Const;
import com.pelvedor.prosportsframework.utils.StoreData;
import com.pelvedor.prosportsframework.utils.TwitterMgr;
import com.pelvedor.prosportsframework.utils.Utils;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Galleries, video, sharing, bookmarks and the contest, each run as a user runs it against the content server. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndGalleryJobsTest {
	/**
	 * Index in the navigation list, used both as the child index and as the click position.
	 */
	static final int BOOKMARKS = 10;	// the navigation entry
	/**
	 * Set at the start of each test before any helper that reads it is called.
	 */
	MainFragmentActivity a;

	@ClassRule
	public static final ExternalResource SERVERS = AppRun.servers();
	@Rule
	public final ExternalResource SETTLE = AppRun.settle();

	/** A finger down and up on v. */
	static void touch(View v) {
		// Down and up share one timestamp and land at (1,1), near the top-left corner of v.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Opens navigation entry nav and, in its list, the item titled title; returns the page that shows text. */
	View open(int nav, final String title, String text) throws Exception {
		ListView navList = (ListView) a.findViewById(R.id.nav_listview);
		// The entry is found by child index, so nav must be a navigation row that is laid out.
		navList.performItemClick(navList.getChildAt(nav), nav, 0);
		final ListView[] list = new ListView[1];
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The list is looked up again on each poll, because it appears only after the
				// navigation entry's content is shown.
				list[0] = (ListView) a.findViewById(android.R.id.list);
				return list[0] != null && AppRun.texts(list[0]).contains(title);
			}
		}, 10000);
		int i = 0;
		// Takes the first child whose texts hold the title; the wait above has already made the
		// title show in the list.
		while (!AppRun.texts(list[0].getChildAt(i)).contains(title))
			i++;
		list[0].performItemClick(list[0].getChildAt(i), i, 0);
		return shownPage(a, text);
	}

	/** The page of the shown pager (the current one or a neighbour) whose texts hold text, once it is there. */
	static View shownPage(final Object host, final String text) throws Exception {
		final View[] page = new View[1];
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// host must be an Activity, searched under content_container, or a DialogFragment,
				// searched in its own view.
				View root = host instanceof Activity ? ((Activity) host).findViewById(R.id.content_container)
						: ((DialogFragment) host).getView();
				ViewPager pager = root == null ? null : (ViewPager) root.findViewById(R.id.view_pager);
				// A missing or empty pager means its pages are not built yet, so polling goes on.
				if (pager == null || pager.getChildCount() == 0)
					return false;
				// The pager's children include the neighbours of the current item, so a neighbour
				// can match; if several match, the last one wins.
				for (int i = 0; i < pager.getChildCount(); i++)
					if (AppRun.texts(pager.getChildAt(i)).contains(text))
						page[0] = pager.getChildAt(i);
				return page[0] != null;
			}
		}, 10000);
		return page[0];
	}

	/**
	 * Waits until the fragment with this tag is attached, then looks it up again and returns it.
	 */
	Fragment fragment(final String tag) throws Exception {
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.getSupportFragmentManager().findFragmentByTag(tag) != null;
			}
		}, 10000);
		return a.getSupportFragmentManager().findFragmentByTag(tag);
	}

	View openShareDialog() throws Exception {
		a.findViewById(R.id.share_button).performClick();
		// The decor view of the dialog's window holds the dialog's buttons, which are not in the
		// activity's view tree.
		return ((DialogFragment) fragment("share_dialog")).getDialog().getWindow().getDecorView();
	}

	@Test
	public void galleriesPageThroughTheirPhotosFromTheListAndFromAnArticle() throws Exception {
		// One gallery is reached from the gallery list and from an article's gallery button, with
		// three photos in both places.
		a = AppRun.launch();
		open(2, "Photos: Hawks 4, Rivermouth 3", "Lee Park ties the game with five minutes left.");
		ViewPager pager = (ViewPager) a.findViewById(R.id.view_pager);
		// Moving to index 2 shows the third photo, whose caption the next wait looks for.
		pager.setCurrentItem(2);
		shownPage(a, "The bench empties at the final horn.");
		assertEquals(3, pager.getAdapter().getCount());

		View article = open(0, "Hawks rally late to beat Rivermouth 4-3", "Hawks rally late to beat Rivermouth 4-3");
		touch(article.findViewById(R.id.gallery_button));
		// The gallery button opens a photo_gallery_dialog that pages through the same three
		// captions.
		DialogFragment gallery = (DialogFragment) fragment("photo_gallery_dialog");
		shownPage(gallery, "Lee Park ties the game with five minutes left.");
		((ViewPager) gallery.getView().findViewById(R.id.view_pager)).setCurrentItem(2);
		shownPage(gallery, "The bench empties at the final horn.");
		gallery.dismiss();

		article = open(0, "Ortiz named rookie of the month", "Ortiz named rookie of the month");
		touch(article.findViewById(R.id.gallery_button));
		DialogFragment images = (DialogFragment) fragment("photo_gallery_dialog");
		// The second article gets a new dialog instance that shows its own two photos by caption.
		assertTrue(images != gallery);
		shownPage(images, "Ortiz at practice.");
		shownPage(images, "Ortiz with the award.");
		images.dismiss();

		View photo = open(2, "Photos: fan night at Harbor Arena", "A sold-out crowd for fan night.").findViewById(R.id.photo);
		// The photo page's HTML must hold the exact margin text that the view writes.
		assertTrue(shadowOf((WebView) photo).getLastLoadDataWithBaseURL().data.contains("margin:0 60.0px;"));
	}

	/**
	 * The play button is visible for an article with a video, and it starts VideoPlayNDN with an
	 * intent the player turns into the server's video URI.
	 */
	@Test
	public void playButtonOpensTheVideoPlayerWithTheVideoId() throws Exception {
		a = AppRun.launch();
		View article = open(0, "Injury update: Park day-to-day", "Injury update: Park day-to-day");
		View play = article.findViewById(R.id.play_button);
		assertEquals(View.VISIBLE, play.getVisibility());
		play.performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(VideoPlayNDN.class.getName(), started.getComponent().getClassName());
		// The player is built from the started intent, so it sees the same extras the button put
		// in.
		VideoPlayNDN player = Robolectric.buildActivity(VideoPlayNDN.class, started).setup().get();
		assertEquals(Const.SERVER_URL + "video/park-wrist.mp4", shadowOf(findVideo(player)).getVideoURIString());
		URLConnection video = new URL(shadowOf(findVideo(player)).getVideoURIString()).openConnection();
		assertEquals("video/mp4", video.getContentType());
		// Bytes 4 to 7 of an MP4 file are the box type "ftyp", so this checks that a real MP4 is
		// served at that URI.
		assertEquals("ftyp", new String(video.getInputStream().readAllBytes(), 4, 4, StandardCharsets.US_ASCII));
	}

	static VideoView findVideo(Activity activity) {
		// The VideoView must be the first child of the activity's content frame.
		return (VideoView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void shareDialogSendsTitleAndLinkByMailSmsGooglePlusAndFacebook() throws Exception {
		// Set before launch, so the package manager reports telephony from the start.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		a = AppRun.launch();
		open(0, "Hawks rally late to beat Rivermouth 4-3", "Hawks rally late to beat Rivermouth 4-3");
		// The article's link, which every share target must carry.
		String link = Const.SERVER_URL + "story/1004.html";
		View share = openShareDialog();
		share.findViewById(R.id.email_button).performClick();
		// The started intent carries the mail intent in EXTRA_INTENT, the way a chooser intent
		// does.
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Hawks rally late to beat Rivermouth 4-3", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
		share.findViewById(R.id.sms_button).performClick();
		assertTrue(shadowOf(a).getNextStartedActivity().getStringExtra("sms_body").endsWith(link));
		share.findViewById(R.id.google_plus_button).performClick();
		Intent plus = shadowOf(a).getNextStartedActivity();
		// The Google+ intent is aimed at that app's package and carries the bare link as its text.
		assertEquals("com.google.android.apps.plus", plus.getPackage());
		assertEquals(link, plus.getStringExtra(Intent.EXTRA_TEXT));
		share.findViewById(R.id.facebook_button).performClick();
		// The Facebook button leaves a stored token under prefs_key_facebook_token in "prefs.dat".
		assertTrue(a.getSharedPreferences("prefs.dat", 0).getString("prefs_key_facebook_token", null) != null);
	}

	/**
	 * Twitter sign-in runs through the authorize page and the callback activity, and the edited
	 * tweet with its short link is posted.
	 */
	@Test
	public void twitterSignsInThroughItsPageAndPostsTheEditedTweet() throws Exception {
		a = AppRun.launch();
		open(0, "Hawks rally late to beat Rivermouth 4-3", "Hawks rally late to beat Rivermouth 4-3");
		View share = openShareDialog();
		share.findViewById(R.id.twitter_button).performClick();
		final EditText editor = (EditText) share.findViewById(R.id.twitter_post_editor);
		// The editor gets its text only after the twitter button's work finishes, so the test
		// waits until it is shown and not empty.
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return editor.isShown() && editor.getText().length() > 0;
			}
		}, 10000);
		// The server URL is quoted so that its dots and slashes match literally, followed by "s/"
		// and digits.
		Matcher shortLink = Pattern.compile(Pattern.quote(Const.SERVER_URL) + "s/\\d+").matcher(editor.getText());
		assertTrue(shortLink.find());
		// The short link must lead to the article's page.
		assertTrue(Utils.downloadUrl(a, shortLink.group()).contains("<h1>Hawks rally late to beat Rivermouth 4-3</h1>"));
		// The edited text, not the suggested one, must be what gets posted.
		String tweet = "Late rally!" + editor.getText();
		editor.setText(tweet);
		share.findViewById(R.id.twitter_post_button).performClick();

		DialogFragment signIn = (DialogFragment) fragment("authorize_twitter_dialog");
		WebView web = (WebView) signIn.getView().findViewById(R.id.prefs_webview);
		// The sign-in page is fetched from the URL the dialog's web view loaded, and its first
		// href is taken as the allow link.
		InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream();
		Matcher allow = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		assertTrue(allow.find());
		// HTML escapes & as &amp; inside attributes, so it is turned back before the URL is used.
		String callback = allow.group(1).replace("&amp;", "&");
		// Returning true means the client handles the callback itself by starting an activity
		// instead of loading the URL.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(TwitterCallbackActivity.class.getName(),
				a.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		// Building the callback activity from that intent finishes sign-in and sends the pending
		// tweet.
		Robolectric.buildActivity(TwitterCallbackActivity.class, view).setup();
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Posted to Twitter".equals(ShadowToast.getTextOfLatestToast());
			}
		}, 10000);
		List<String> posted = AppRun.content.twitter.posted();
		// The newest tweet on the server must equal the edited text and hold the short link.
		assertEquals(tweet, posted.get(posted.size() - 1));
		assertTrue(posted.get(posted.size() - 1).contains(shortLink.group()));
		// The sign-in dialog is gone once posting is done.
		assertFalse(signIn.isAdded());
	}

	/**
	 * A wrong verifier must not sign in, and a post with a made-up token pair must report failure
	 * without reaching the server.
	 */
	@Test
	public void twitterRefusesAWrongVerifierAndReportsAPostWithAnUnknownToken() throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		Uri page = TwitterMgr.authorize(app);
		String token = page.getQueryParameter("oauth_token");
		// The callback URI reuses the real oauth_token from the authorize page, so only the
		// verifier is wrong.
		assertFalse(TwitterMgr.completeAuthorization(app, Uri.parse(Const.TWITTER_CALLBACK_URL + "?oauth_token=" + token + "&oauth_verifier=wrong")));
		assertFalse(TwitterMgr.isAuthorized(app));
		// Nothing is broadcast after a refused sign-in.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());

		// commit writes synchronously, so the pair is stored before setTokenWithSecret reads it.
		app.getSharedPreferences("prefs.dat", 0).edit().putString("prefs_key_twitter_token", "revoked").putString("prefs_key_twitter_secret", "x").commit();
		final List<Object> results = new ArrayList<Object>();
		TwitterMgr.setContext(app);
		TwitterMgr.setHandler(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// Any message other than MESSAGE_TWITTER_POST goes in as null, so results.get(0)
				// equals the text only if the first message was the post result.
				results.add(msg.what == Const.Msg.MESSAGE_TWITTER_POST.ordinal() ? msg.obj : null);
			}
		});
		// Context and handler are set first, then the stored pair is loaded, and only then does
		// post run.
		TwitterMgr.setTokenWithSecret();
		TwitterMgr.post("Should not go out");
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !results.isEmpty();
			}
		}, 10000);
		assertEquals("The tweet was not posted", results.get(0));
		assertFalse(AppRun.content.twitter.posted().contains("Should not go out"));
	}

	/**
	 * A bookmark is stored once per article, the bookmarks entry pages through all of them, and
	 * other navigation still works afterwards.
	 */
	@Test
	public void bookmarkIsStoredOnceAndFoundAgain() throws Exception {
		a = AppRun.launch();
		open(0, "Hawks rally late to beat Rivermouth 4-3", "Hawks rally late to beat Rivermouth 4-3");
		openShareDialog().findViewById(R.id.bookmark_button).performClick();
		// The share dialog closes after a bookmark click; waiting for that keeps the next
		// openShareDialog from finding the old dialog.
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.getSupportFragmentManager().findFragmentByTag("share_dialog") == null;
			}
		}, 10000);
		View again = openShareDialog().findViewById(R.id.bookmark_button);
		// For an article that is already bookmarked, the button is disabled.
		assertFalse(again.isEnabled());
		// Even after a click on the disabled button, the store must still hold exactly one entry.
		again.performClick();
		ArrayList<BookMark> stored = new StoreData(a).getData();
		assertEquals(1, stored.size());
		// The guid is the id of the story link, 1004.
		assertEquals("1004", stored.get(0).getGuid());
		assertEquals("Hawks rally late to beat Rivermouth 4-3", stored.get(0).getTitle());

		open(0, "Ortiz named rookie of the month", "Ortiz named rookie of the month");
		openShareDialog().findViewById(R.id.bookmark_button).performClick();
		ListView navList = (ListView) a.findViewById(R.id.nav_listview);
		navList.performItemClick(navList.getChildAt(BOOKMARKS), BOOKMARKS, 0);
		shownPage(a, "Hawks rally late to beat Rivermouth 4-3");
		ViewPager pager = (ViewPager) a.findViewById(R.id.view_pager);
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The pager may show before both bookmarks are loaded, so the test waits for a
				// count of 2.
				return pager.getAdapter().getCount() == 2;
			}
		}, 10000);
		pager.setCurrentItem(1);
		shownPage(a, "Ortiz named rookie of the month");
		// Opening another navigation entry after the bookmarks must still reach its item.
		open(1, "Beat blog: what the late rally tells us", "Beat blog: what the late rally tells us");
	}

	/**
	 * The contest popup loads the contest page at each launch until "don't show" is pressed.
	 */
	@Test
	public void contestPopupShowsTheContestPageUntilDontShow() throws Exception {
		a = AppRun.launch();
		DialogFragment popup = (DialogFragment) fragment("contest_dialog");
		WebView web = (WebView) popup.getView().findViewById(R.id.popup_webview);
		assertEquals(Const.SERVER_URL + "contest/page.html", shadowOf(web).getLastLoadedUrl());
		popup.getView().findViewById(R.id.dont_show).performClick();
		a = AppRun.launch();
		// The "don't show" choice holds across launches.
		assertNull(a.getSupportFragmentManager().findFragmentByTag("contest_dialog"));
	}

	/**
	 * The check service started at launch stores the contest page link.
	 */
	@Test
	public void backgroundServiceStoresTheContestLink() throws Exception {
		a = AppRun.launch();
		Intent check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Waits for the popup first; removing the link after it is up leaves the hand-run service
		// as the one that writes it back.
		fragment("contest_dialog");
		assertEquals(Const.INTENT_ACTION_CHECK_CONTEST_RSS, check.getAction());
		final SharedPreferences prefs = a.getSharedPreferences("prefs.dat", 0);
		prefs.edit().remove("prefs_key_contest_url").commit();
		// The service is run directly with the captured intent, flags 0 and start id 1.
		Robolectric.buildService(BackgroundService.class, check).create().startCommand(0, 1);
		AppRun.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return prefs.getString("prefs_key_contest_url", null) != null;
			}
		}, 10000);
		assertEquals(Const.SERVER_URL + "contest/page.html", prefs.getString("prefs_key_contest_url", null));
	}

	/**
	 * A page set with setCurrentPage before show is the one shown, for both a given photo list and
	 * a gallery loaded by id.
	 */
	@Test
	public void galleryDialogOpensOnThePageSelectedBeforeItShows() throws Exception {
		a = AppRun.launch();
		ArrayList<String> images = new ArrayList<String>(), captions = new ArrayList<String>();
		for (int i = 1; i <= 3; i++) {
			images.add(Const.SERVER_URL + "img/g1-" + i + ".png");
			captions.add("Photo " + i);
		}
		Bundle photos = new Bundle(), gallery = new Bundle();
		// "Images" takes its photos and captions from the arguments; "Gallery" below loads gallery
		// "1" from the server by its id.
		photos.putString("Value", "Images");
		photos.putStringArrayList("keyword", images);
		photos.putStringArrayList("caption", captions);
		gallery.putString("Value", "Gallery");
		gallery.putString("id", "1");
		for (Bundle args : new Bundle[] { photos, gallery }) {
			GalleryDialogFragment dialog = new GalleryDialogFragment();
			dialog.setArguments(args);
			// Called before show, so the page must survive the pager being created.
			dialog.setCurrentPage(2);
			dialog.show(a.getSupportFragmentManager(), "photo_gallery_dialog");
			shownPage(dialog, args == photos ? "Photo 3" : "The bench empties at the final horn.");
			// Page index 2 shows the third photo in both cases.
			assertEquals(2, ((ViewPager) dialog.getView().findViewById(R.id.view_pager)).getCurrentItem());
			dialog.dismiss();
		}
	}

	/**
	 * A share dialog built from arguments with a guid and no other source must find a bookmark
	 * saved under that guid.
	 */
	@Test
	public void shareDialogWithAGuidAndNoWssFindsTheSavedBookmark() throws Exception {
		a = AppRun.launch();
		ArrayList<BookMark> marks = new ArrayList<BookMark>();
		marks.add(new BookMark(null, "1004", "Hawks rally late to beat Rivermouth 4-3"));
		// The bookmark is saved before the dialog exists, so the dialog has to read it from the
		// store.
		new StoreData(a).saveData(marks);
		Bundle args = new Bundle();
		args.putString("url", Const.SERVER_URL + "story/1004.html");
		args.putString("title", "Hawks rally late to beat Rivermouth 4-3");
		args.putString("description", "");
		args.putString("guid", "1004");
		DialogFactory.newInstance(args).show(a.getSupportFragmentManager(), "share_dialog");
		View share = ((DialogFragment) fragment("share_dialog")).getDialog().getWindow().getDecorView();
		// Finding guid 1004 in the store disables the bookmark button.
		assertFalse(share.findViewById(R.id.bookmark_button).isEnabled());
	}
}
