package com.pelvedor.prosportsframework.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

/**
 * Twitter sign-in and posting, kept beside FacebookMgr. Twitter's OAuth and status service cannot be had
 * here: authorize gives no login page, and post reports through the handler that nothing was posted.
 */
public class TwitterMgr {
	static Context mContext;
	static Handler mHandler;
	static String mToken;
	static String mSecret;

	public static void setContext(Context context) {
		mContext = context;
	}

	public static void setHandler(Handler handler) {
		mHandler = handler;
	}

	/** A stored access token and secret mean the user has signed in. */
	public static boolean isAuthorized(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("prefs.dat", 0);
		return prefs.getString("prefs_key_twitter_token", null) != null && prefs.getString("prefs_key_twitter_secret", null) != null;
	}

	/** The page to sign in on; null, as no Twitter service can be reached. */
	public static Uri authorize(Context context) {
		return null;
	}

	public static void setTokenWithSecret() {
		SharedPreferences prefs = mContext.getSharedPreferences("prefs.dat", 0);
		mToken = prefs.getString("prefs_key_twitter_token", null);
		mSecret = prefs.getString("prefs_key_twitter_secret", null);
	}

	public static void post(String status) {
		if (mHandler != null)
			mHandler.sendMessage(Message.obtain(mHandler, Const.Msg.MESSAGE_TWITTER_POST.ordinal(), "Twitter is not available: the tweet was not posted"));
	}
}
