/*
 * Static settings and the feed model, computed once when the class is first loaded. Every address
 * constant is concatenated from SERVER_URL at that moment, so the system property must be set
 * before anything touches Const; changing it later has no effect. CONTENT_LIST is built in the
 * same initialization: ContentList registers the downloadable feeds and the navigation entries,
 * Feed ties each feed to its tag map, storage file and last-modified preference, and Msg carries
 * handler message codes as ordinals. The public non-final flags such as IS_LICENSED and
 * IS_LARGE_SCREEN are shared mutable state, written from other classes.
 */
package com.pelvedor.prosportsframework.utils;

import android.app.Application;
import android.content.SharedPreferences;

import com.pelvedor.prosportsframework.R;
import com.pelvedor.prosportsframework.activity.MainFragmentActivity;
import com.pelvedor.prosportsframework.utils.FeedManager.FeedStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * The app's settings: addresses, keys, flags, the feed model and the navigation list.
 * Every address is built from SERVER_URL, which the system property "prosports.server" can change.
 */
public class Const {
	/**
	 * Addresses are formed by plain concatenation, so the value must end with "/": SERVER_URL +
	 * "feeds/articles.xml" only forms a valid path if it does, as the default does.
	 */
	public static final String SERVER_URL = System.getProperty("prosports.server", "http://127.0.0.1:18302/");

	public static boolean DEBUG_GARBERO = true;
	public static boolean DEBUG_CONTEST = false;
	public static final String GARBERO_APP_KEY = "prosports-qa";

	public static final String FONT_HEADLINE = "fonts/headline.ttf";
	public static String COLOR_ARTICLE_TEXT = "#ff000000";
	public static String COLOR_PHOTO_BACKGROUND = "#000000";
	public static String COLOR_SELECTION = "#cfe0f5";

	public static final String THEME_DARK = "dark";
	public static final String THEME_LIGHT = "light";
	public static final String THEME_DEFAULT = THEME_LIGHT;

	public static final String INTENT_ACTION_CHANGE_THEME = "com.pelvedor.prosportsframework.CHANGE_THEME";
	public static final String INTENT_ACTION_SHOW_SETTINGS = "com.pelvedor.prosportsframework.SHOW_SETTINGS";
	public static final String INTENT_ACTION_CHECK_CONTEST_RSS = "com.pelvedor.prosportsframework.CHECK_CONTEST_RSS";
	public static final String INTENT_ACTION_TWITTER_AUTH_COMPLETE = "com.pelvedor.prosportsframework.TWITTER_AUTH_COMPLETE";

	/**
	 * Starts false on every launch; the billing receiver's setLicensed sets it and saves the same
	 * value in prefs.dat.
	 */
	public static boolean IS_LICENSED = false;
	/**
	 * Written by Utils.setScreenSize.
	 */
	public static boolean IS_LARGE_SCREEN = false;
	public static boolean IS_GAME_ACTIVE = false;
	public static int LIST_HALF_SIZE;

	public static enum Market { GOOGLE_PLAY, AMAZON_APPSTORE }
	public static Market MARKET = Market.GOOGLE_PLAY;
	/**
	 * The only product the billing receiver acts on; any other productId is ignored.
	 */
	public static final String PRODUCT_ID_UPGRADE_ALL_DEVICES = "prosports_upgrade_all_devices";
	public static final String URL_APP_REDIRECT = "market://details?id=com.pelvedor.prosportsframework";

	public static final String DFP_ADUNIT = "prosports-banner";
	public static final String YM_CURRENT_FOOTERPLACEMENTID = "prosports-footer";
	public static final String YM_CURRENT_INCONTENTPLACEMENTID = "prosports-incontent";
	public static final int YM_MINPARAGRAPHCOUNT = 4;
	public static final String FACEBOOK_APPID = "prosports";

	public static final String NOTIFICATION_GCM_SENDER_ID = "prosports";
	public static final String NOTIFICATION_GCM_USER_AGENT = "ProSports GCM";
	public static final String NOTIFICATION_ADM_USER_AGENT = "ProSports ADM";
	public static final String NOTIFICATION_POSTTOKEN_URL = SERVER_URL + "push/posttoken";
	public static final String NOTIFICATION_GETTOKENSTATUS_URL = SERVER_URL + "push/gettokenstatus";
	public static final String NOTIFICATION_SETTOKENSTATUS_URL = SERVER_URL + "push/settokenstatus";
	public static final String NOTIFICATION_HEADER_TEXT = "ProSports";
	/**
	 * The class name as a string, so code that builds a notification intent can name the activity
	 * without a class reference.
	 */
	public static final String NOTIFICATION_INTENT_CLASS_NAME = MainFragmentActivity.class.getName();

	public static final String URL_CONTEST_RSS = SERVER_URL + "contest/rss.xml";
	public static final String URL_CONTEST = SERVER_URL + "contest/page.html";
	public static final String URL_NEXTGAME = SERVER_URL + "nextgame";
	public static final String URL_KEY_GAMETIME = "gametime";
	/**
	 * Contains URL_KEY_GAMETIME, the same substring getGameTimeIndex searches navigation addresses
	 * for.
	 */
	public static final String URL_GAMETIME = SERVER_URL + "pages/gametime.html";
	public static final String URL_GALLERY_XML = SERVER_URL + "code/gallery-xml/?imageRes=high&galleryid=";
	public static final String URL_TWITTER = SERVER_URL + "twitter/";
	/**
	 * getBookmarks appends "?wss=" and "&guid=" to this to read one article as a feed.
	 */
	public static final String URL_ITEM_FEED = SERVER_URL + "templates/articleAppFeedTESTStage";
	/**
	 * Utils.shortenUrl appends the URI-encoded long address to this.
	 */
	public static final String URL_SHORTEN = SERVER_URL + "shorten?url=";
	/**
	 * Passed as the OAuth callback by TwitterMgr.authorize; the sign-in page returns to it with
	 * oauth_verifier in the query.
	 */
	public static final String TWITTER_CALLBACK_URL = "prosports://twitter-callback";
	public static final String[] TWITTER_PROFILES = { "PSF_Team", "PSF_Coach", "PSF_Beat" };

	public static final int NUM_SPLASH_SCREENS = 2;
	public static final long TIME_PRIMARY_SPLASH = 2;
	public static final int RESOURCE_ID_SPLASH_1 = R.drawable.splash_secondary;
	public static final int RESOURCE_ID_SPLASH_2 = R.drawable.splash_secondary;
	public static final int RESOURCE_ID_SPLASH_3 = R.drawable.splash_secondary;
	public static final int RESOURCE_ID_SPLASH_4 = R.drawable.splash_secondary;
	public static final int RESOURCE_ID_SPLASH_5 = R.drawable.splash_secondary;
	public static final int RESOURCE_ID_SPLASH_6 = R.drawable.splash_secondary;
	public static final int RESOURCE_ID_THUMB = R.drawable.thumb_bg;
	public static final int RESOURCE_ID_VIDEO_BG = R.drawable.video_bg;
	public static final int RESOURCE_ID_SLITHER = R.drawable.slither;
	public static final int RESOURCE_ID_FIRST_ARTICLE_ITEM_TEXT = R.color.first_article_item_text;
	public static int RESOURCE_ID_FIRST_ARTICLE_ITEM_BG;
	public static final boolean PHILLY_BOOKMARK = true;
	public static final boolean SHOW_PHILLY = false;

	// #URL# the image, #WIDTH# the width, DEF_WIDTH the least width, MARGIN the side margin, #COLOR# the background
	public static final String IMAGE_HTML = "<html><body style=\"margin:0;background-color:#COLOR#\"><img src=\"#URL#\" style=\"width:100%;max-width:#WIDTH#px;min-width:DEF_WIDTHpx\"/></body></html>";
	/**
	 * Same #URL# and #WIDTH# placeholders as IMAGE_HTML, but a fixed width centred on the page.
	 */
	public static final String IMAGE_HTML_MIDDLE = "<html><body style=\"margin:0;text-align:center\"><img src=\"#URL#\" style=\"width:#WIDTH#px\"/></body></html>";
	/**
	 * MARGIN sets the body's side margin and #COLOR# its background; max-width only shrinks wider
	 * images.
	 */
	public static final String HTML_IMAGE_CENTERED = "<html><body style=\"margin:0 MARGIN;background-color:#COLOR#;text-align:center\"><img src=\"#URL#\" style=\"max-width:#WIDTH#px\"/></body></html>";

	/**
	 * Feed's constructor maps PHOTO_GALLERIES and PHOTO_GALLERY to ViewType.PHOTO and every other
	 * type to ARTICLE.
	 */
	public static enum FeedType { ARTICLES, BLOGS, PHOTO_GALLERIES, PHOTO_GALLERY, UNKNOWN }
	public static enum ViewType { ARTICLE, BOOKMARK, VIDEO, PHOTO }
	public static enum ContentType { CONTENTTYPE_HOME, CONTENTTYPE_FEED, CONTENTTYPE_TWITTER, CONTENTTYPE_WEBVIEW, CONTENTTYPE_UTILITY }

	/** Handler messages; they travel as ordinal() in Message.what. */
	public static enum Msg {
		/**
		 * Ordinal 0 and also int2Enum's fallback, so a Message whose what was never set reads as
		 * MESSAGE_UNKNOWN. Inserting a constant shifts every later ordinal, for senders and
		 * receivers alike.
		 */
		MESSAGE_UNKNOWN,
		MESSAGE_UPDATE_VIEW_CONTENT,
		MESSAGE_UPDATE_NAVIGATION,
		MESSAGE_UPGRADE_PURCHASED,
		MESSAGE_DISMISS_DLG,
		MESSAGE_SHOW_SPLASH,
		MESSAGE_PARSE_COMPLETE,
		MESSAGE_FEED_UPTODATE,
		MESSAGE_TWITTER_POST,
		MESSAGE_NO_CONNECTION,
		MESSAGE_CONNECTED,
		MESSAGE_SCAN_PHOTO,
		MESSAGE_TOGGLE_CAPTION,
		MESSAGE_GOTO_NEXT_ARTICLE,
		MESSAGE_GOTO_PREV_ARTICLE,
		MESSAGE_FONT_SIZE_CHANGED,
		MESSAGE_WEBVIEW_PAGE_STARTED,
		MESSAGE_WEBVIEW_PAGE_FINISHED,
		MESSAGE_WEBVIEW_RECEIVED_ERROR;

		/** Never null: an ordinal this enum does not hold gives MESSAGE_UNKNOWN. */
		public static Msg int2Enum(int i) {
			Msg[] values = values();
			// The enum has 19 constants, ordinals 0 to 18: int2Enum(2) gives
			// MESSAGE_UPDATE_NAVIGATION, while int2Enum(19) or int2Enum(-1) gives MESSAGE_UNKNOWN.
			return (i >= 0 && i < values.length) ? values[i] : MESSAGE_UNKNOWN;
		}
	}

	/** The feed's element names, in the constructor's order; a null name matches nothing. */
	public static class FeedXMLTagMap {
		public String mItemTag, mGuid, mWss, mTitleTag, mDescriptionTag, mBodyTag, mByLineTag, mImageUrlTag,
				mThumbnailUrlTag, mVideoUrlTag, mLinkUrlTag, mVideoThumbnailUrlTag, mDateTag, mCaptionTag, mGalleryIdTag;

		/**
		 * All 15 names are positional strings, so swapping two still compiles; photoMap relies on
		 * the 8th (imageUrl) and 14th (caption) slots.
		 */
		public FeedXMLTagMap(String itemTag, String guid, String wss, String title, String description, String body,
				String byLine, String imageUrl, String thumbnailUrl, String videoUrl, String link,
				String videoThumbnailUrl, String date, String caption, String galleryId) {
			mItemTag = itemTag;
			mGuid = guid;
			mWss = wss;
			mTitleTag = title;
			mDescriptionTag = description;
			mBodyTag = body;
			mByLineTag = byLine;
			mImageUrlTag = imageUrl;
			mThumbnailUrlTag = thumbnailUrl;
			mVideoUrlTag = videoUrl;
			mLinkUrlTag = link;
			mVideoThumbnailUrlTag = videoThumbnailUrl;
			mDateTag = date;
			mCaptionTag = caption;
			mGalleryIdTag = galleryId;
		}
	}

	/** A feed: its address, its tags, its items, and the file its download is kept in. */
	public static class Feed {
		FeedType mType;
		ViewType mViewType;
		FeedXMLTagMap mTagMap;
		String mUrl;
		String mTag;
		String mFileName;
		/**
		 * Null until getFeedStatus first computes it.
		 */
		FeedStatus mStatus;
		/**
		 * getData hands out this same list, and initData clears it in place, so anyone holding the
		 * list sees it emptied.
		 */
		ArrayList<DataCache> mData = new ArrayList<DataCache>();

		public Feed(FeedType type, FeedXMLTagMap tagMap) {
			mType = type;
			mTagMap = tagMap;
			mViewType = (type == FeedType.PHOTO_GALLERIES || type == FeedType.PHOTO_GALLERY) ? ViewType.PHOTO : ViewType.ARTICLE;
		}

		/**
		 * Package-private: only ContentList creates feeds with a tag, address and file.
		 */
		Feed(FeedType type, FeedXMLTagMap tagMap, String tag, String url, String fileName) {
			this(type, tagMap);
			mTag = tag;
			mUrl = url;
			mFileName = fileName;
		}

		public FeedType getType() { return mType; }
		public ViewType getViewType() { return mViewType; }
		public ArrayList<DataCache> getData() { return mData; }
		public void initData() { mData.clear(); }
		public String getTag() { return mTag; }
		public FeedXMLTagMap getXMLTagMap() { return mTagMap; }
		public String getUrl() { return mUrl; }
		public void setUrl(String url) { mUrl = url; }

		/** A feed with a saved download that is not parsed yet starts UNPARSED, so the saved copy shows at once. */
		public FeedStatus getFeedStatus() {
			// Decided once: after the first call the file's existence is not checked again, and
			// only setFeedStatus changes the status. With articles.xml already saved, Articles
			// starts UNPARSED; the gallery and bookmark feeds have no file name and start NODATA.
			if (mStatus == null)
				mStatus = (getFilePath() != null && new File(getFilePath()).exists()) ? FeedStatus.FEED_STATUS_UNPARSED : FeedStatus.FEED_STATUS_NODATA;
			return mStatus;
		}

		public void setFeedStatus(FeedStatus status) { mStatus = status; }

		/** The download's file, under the activity's storage directory; null means the url is parsed directly. */
		public String getFilePath() {
			String dir = MainFragmentActivity.getStorageDir();
			// Null when the activity reports no storage directory yet, which also makes
			// getFeedStatus choose NODATA.
			return (mFileName == null || dir == null) ? null : dir + File.separator + mFileName;
		}

		public long getLastModified(SharedPreferences prefs) {
			// One key per tag, for example "prefs_last_modified_Articles"; 0 means never
			// downloaded, which Utils.refreshFeed takes as no If-Modified-Since.
			return prefs.getLong("prefs_last_modified_" + mTag, 0);
		}

		public void setLastModified(SharedPreferences prefs, long lastModified) {
			prefs.edit().putLong("prefs_last_modified_" + mTag, lastModified).commit();
		}
	}

	/** One navigation entry. */
	public static class ContentInfo {
		public ContentType mType;
		public Feed mFeed;
		public String mUrl;
		public String mTag;
		public boolean mIsLicensable;
		/**
		 * Every entry starts with the same pair of icons; callers may replace them per entry.
		 */
		public int mDrawableId = R.drawable.nav_icon;
		public int mDrawablePressedId = R.drawable.nav_icon_pressed;

		/**
		 * Feed entries carry mFeed, web-page entries carry mUrl, and the other field stays null.
		 */
		ContentInfo(ContentType type, String tag, Feed feed, String url, boolean isLicensable) {
			mType = type;
			mTag = tag;
			mFeed = feed;
			mUrl = url;
			mIsLicensable = isLicensable;
		}
	}

	/** The navigation entries, and the feeds by type (the gallery feed has no entry of its own). */
	public static class ContentList {
		/**
		 * Display order; getContentInfo(position) indexes straight into this list.
		 */
		ArrayList<ContentInfo> mNav = new ArrayList<ContentInfo>();
		ArrayList<Feed> mFeeds = new ArrayList<Feed>();
		/**
		 * Shared by the Articles, Blogs and Photos feeds and by every bookmark feed that
		 * getBookmarks builds.
		 */
		FeedXMLTagMap mItemMap;

		ContentList() {
			mItemMap = new FeedXMLTagMap("item", "guid", "wssPath", "title", "description", "body", "author",
					"imageUrl", "thumbnail", "mediaVideo", "link", "mediaVideoThumbnail", "pubDate", "imageCaption", "gallery-id");
			// Each gallery item is a "photo" element whose image address is read from that same
			// element, with its caption under "caption"; every other field matches nothing.
			FeedXMLTagMap photoMap = new FeedXMLTagMap("photo", null, null, null, null, null, null, "photo",
					null, null, null, null, null, "caption", null);
			// feed adds to both lists, so mFeeds ends as Articles, Blogs, Photos and then Gallery.
			feed("Articles", new Feed(FeedType.ARTICLES, mItemMap, "Articles", SERVER_URL + "feeds/articles.xml", "articles.xml"));
			feed("Blogs", new Feed(FeedType.BLOGS, mItemMap, "Blogs", SERVER_URL + "feeds/blogs.xml", "blogs.xml"));
			feed("Photos", new Feed(FeedType.PHOTO_GALLERIES, mItemMap, "Photos", SERVER_URL + "feeds/galleries.xml", "galleries.xml"));
			// No address or file: its url stays null until setUrl, and its status starts NODATA.
			mFeeds.add(new Feed(FeedType.PHOTO_GALLERY, photoMap, "Gallery", null, null));
			// Resulting navigation indices: Articles 0, Blogs 1, Photos 2, Tweets 3, Game Time 4,
			// Scores 5 to Roster 9, Bookmarks 10, Settings 11, Contact Us 12.
			mNav.add(new ContentInfo(ContentType.CONTENTTYPE_TWITTER, "Tweets", null, null, false));
			// The only entry marked licensable.
			page("Game Time", "gametime", true);
			page("Scores", "scores", false);
			page("Stats", "stats", false);
			page("Schedule", "schedule", false);
			page("Standings", "standings", false);
			page("Roster", "roster", false);
			// A feed entry with no Feed; its items are built by getBookmarks from the saved
			// bookmarks.
			mNav.add(new ContentInfo(ContentType.CONTENTTYPE_FEED, "Bookmarks", null, null, false));
			mNav.add(new ContentInfo(ContentType.CONTENTTYPE_UTILITY, "Settings", null, null, false));
			mNav.add(new ContentInfo(ContentType.CONTENTTYPE_UTILITY, "Contact Us", null, null, false));
		}

		private void feed(String tag, Feed feed) {
			mFeeds.add(feed);
			mNav.add(new ContentInfo(ContentType.CONTENTTYPE_FEED, tag, feed, null, false));
		}

		private void page(String tag, String name, boolean isLicensable) {
			// For example, name "gametime" gives SERVER_URL + "pages/gametime.html".
			mNav.add(new ContentInfo(ContentType.CONTENTTYPE_WEBVIEW, tag, null, SERVER_URL + "pages/" + name + ".html", isLicensable));
		}

		/** One entry a bookmark, in their order: its article as a one-item feed, read from the item-as-feed address. */
		public ArrayList<ContentInfo> getBookmarks(ArrayList<BookMark> marks) {
			ArrayList<ContentInfo> list = new ArrayList<ContentInfo>();
			for (BookMark mark : marks) {
				// No file name, so bookmark feeds are never saved and always start NODATA; the tag
				// "Bookmark " + guid gives each bookmark its own last-modified key.
				Feed feed = new Feed(FeedType.ARTICLES, mItemMap, "Bookmark " + mark.getGuid(),
						URL_ITEM_FEED + "?wss=" + mark.getWSS() + "&guid=" + mark.getGuid(), null);
				// Set after the constructor, replacing the ARTICLE view it chose from
				// FeedType.ARTICLES.
				feed.mViewType = ViewType.BOOKMARK;
				// The entry is labelled with the bookmark's title rather than the feed's tag.
				list.add(new ContentInfo(ContentType.CONTENTTYPE_FEED, mark.getTitle(), feed, null, false));
			}
			return list;
		}

		/**
		 * An index outside 0 to getNavCount() - 1 makes ArrayList.get throw.
		 */
		public ContentInfo getContentInfo(int position) { return mNav.get(position); }
		public int getNavCount() { return mNav.size(); }

		public Feed getFeed(FeedType type) {
			// Returns the first match; bookmark feeds are never added to mFeeds, so ARTICLES
			// always finds the Articles feed, and UNKNOWN finds nothing.
			for (Feed feed : mFeeds)
				if (feed.getType() == type)
					return feed;
			return null;
		}

		public ArrayList<DataCache> getData(FeedType type) {
			Feed feed = getFeed(type);
			// Null for a type with no feed, such as UNKNOWN.
			return feed == null ? null : feed.getData();
		}

		/** The entry whose page is the game-time page, or -1. */
		public int getGameTimeIndex() {
			// Entries without an address are skipped; with the list built above this returns 4,
			// the Game Time page.
			for (int i = 0; i < mNav.size(); i++)
				if (mNav.get(i).mUrl != null && mNav.get(i).mUrl.contains(URL_KEY_GAMETIME))
					return i;
			return -1;
		}
	}

	/**
	 * One shared instance, built during class initialization after the SERVER_URL-based constants
	 * above it.
	 */
	public static ContentList CONTENT_LIST = new ContentList();

	// Analytics: a plain stand-in for the analytics service, which is not rebuilt; these calls do nothing.
	public static void configureOmniture(Application app) {}
	public static void track(Application app, String action) {}
	public static void track(Application app, String action, String contentType) {}
	public static void trackShare(Application app, String url, String network) {}
}
