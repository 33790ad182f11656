package com.pelvedor.prosportsframework.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter sign-in (OAuth 1.0a) and posting through twitter4j, kept beside FacebookMgr. The OAuth and status
 * addresses are under Const.URL_TWITTER; the access token and secret are kept in prefs.dat.
 */
public class TwitterMgr {
	static final String CONSUMER_KEY = "prosports";
	static final String CONSUMER_SECRET = "prosports-secret";

	/**
	 * Static state shared by all callers. The request token stays here from authorize to
	 * completeAuthorization, so both must run in the same process.
	 */
	static Context mContext;
	static Handler mHandler;
	static Twitter mTwitter;
	static RequestToken mRequestToken;

	public static void setContext(Context context) {
		mContext = context;
	}

	public static void setHandler(Handler handler) {
		mHandler = handler;
	}

	static Twitter twitter() {
		// Builds a new client every time, so authorize and setTokenWithSecret each replace
		// mTwitter. Every endpoint lies under URL_TWITTER.
		ConfigurationBuilder cb = new ConfigurationBuilder().setOAuthConsumerKey(CONSUMER_KEY).setOAuthConsumerSecret(CONSUMER_SECRET)
				.setRestBaseURL(Const.URL_TWITTER + "1.1/").setOAuthRequestTokenURL(Const.URL_TWITTER + "oauth/request_token")
				.setOAuthAccessTokenURL(Const.URL_TWITTER + "oauth/access_token");
		return new TwitterFactory(cb.build()).getInstance();
	}

	/** A stored access token and secret mean the user has signed in. */
	public static boolean isAuthorized(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("prefs.dat", 0);
		// Both values are needed; one without the other counts as signed out.
		return prefs.getString("prefs_key_twitter_token", null) != null && prefs.getString("prefs_key_twitter_secret", null) != null;
	}

	/** Gets a request token (blocking: call off the UI thread); returns the page to sign in on, or null. */
	public static Uri authorize(Context context) {
		try {
			mTwitter = twitter();
			// Blocks on the network. The callback address tells the server where to send the
			// verifier.
			mRequestToken = mTwitter.getOAuthRequestToken(Const.TWITTER_CALLBACK_URL);
			return Uri.parse(Const.URL_TWITTER + "oauth/authorize?oauth_token=" + Uri.encode(mRequestToken.getToken()));
		} catch (TwitterException e) {
			return null;
		}
	}

	/**
	 * Called with the callback address that the sign-in page sent: trades its verifier for the access token,
	 * stores it and sends INTENT_ACTION_TWITTER_AUTH_COMPLETE. Blocking: call off the UI thread.
	 */
	public static boolean completeAuthorization(Context context, Uri callback) {
		String verifier = callback.getQueryParameter("oauth_verifier");
		// Needs the client and request token from authorize. If the process restarts in between
		// they are lost, and sign-in returns false.
		if (mTwitter == null || mRequestToken == null || verifier == null)
			return false;
		try {
			AccessToken token = mTwitter.getOAuthAccessToken(mRequestToken, verifier);
			// An OAuth request token is good for one exchange only, so it is dropped once used.
			mRequestToken = null;
			// Stored before the broadcast, so its receivers already find isAuthorized true.
			context.getSharedPreferences("prefs.dat", 0).edit().putString("prefs_key_twitter_token", token.getToken())
					.putString("prefs_key_twitter_secret", token.getTokenSecret()).commit();
		} catch (TwitterException e) {
			return false;
		}
		context.sendBroadcast(new Intent(Const.INTENT_ACTION_TWITTER_AUTH_COMPLETE));
		return true;
	}

	public static void setTokenWithSecret() {
		// Needs setContext first; isAuthorized tells whether a token is stored.
		SharedPreferences prefs = mContext.getSharedPreferences("prefs.dat", 0);
		mTwitter = twitter();
		mTwitter.setOAuthAccessToken(new AccessToken(prefs.getString("prefs_key_twitter_token", null), prefs.getString("prefs_key_twitter_secret", null)));
	}

	/** Posts the status on a worker thread; the result comes back through the handler as MESSAGE_TWITTER_POST. */
	public static void post(final String status) {
		// The client and handler are read now, so a later setHandler or sign-in does not affect
		// this post.
		final Twitter twitter = mTwitter;
		final Handler handler = mHandler;
		new Thread(new Runnable() {
			public void run() {
				String result;
				try {
					twitter.updateStatus(status);
					result = "Posted to Twitter";
				} catch (TwitterException e) {
					// Every failure becomes this one message, and the exception itself is not
					// passed on.
					result = "The tweet was not posted";
				}
				// With no handler the result is dropped.
				if (handler != null)
					handler.sendMessage(Message.obtain(handler, Const.Msg.MESSAGE_TWITTER_POST.ordinal(), result));
			}
		}).start();
	}
}
