package com.pelvedor.prosportsframework.activity;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvedor.prosportsframework.utils.TwitterMgr;

/**
 * Receives the Twitter sign-in callback (Const.TWITTER_CALLBACK_URL) that the authorization dialog sends as a
 * VIEW intent, and hands it to TwitterMgr, which finishes the sign-in and sends INTENT_ACTION_TWITTER_AUTH_COMPLETE.
 */
public class TwitterCallbackActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Uri callback = getIntent().getData();
		final Context app = getApplicationContext();
		if (callback != null) {
			// completeAuthorization blocks on the network, so it runs on its own thread with the
			// application context.
			new Thread(new Runnable() {
				public void run() {
					TwitterMgr.completeAuthorization(app, callback);
				}
			}).start();
		}
		// Finishes at once, with or without a callback; this activity shows nothing.
		finish();
	}
}
