// Stand-in for the old Facebook SDK's Facebook class (a sign-in service): authorize grants a local session token and the
// feed dialog completes with a post id, with nothing sent anywhere.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;

public class Facebook {
	String mAppId;
	String mAccessToken;

	public Facebook(String appId) {
		mAppId = appId;
	}

	/**
	 * Succeeds at once with a local token; the SDK first opens a sign-in dialog or app.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		mAccessToken = "local-" + mAppId + "-" + Integer.toHexString(System.identityHashCode(activity));
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		listener.onComplete(values);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		if (!isSessionValid() || parameters.getString("link") == null) {
			listener.onError(new DialogError("Not signed in, or no link to post"));
			return;
		}
		Bundle values = new Bundle();
		values.putString("post_id", action + "_" + Integer.toHexString(parameters.getString("link").hashCode()));
		listener.onComplete(values);
	}

	/**
	 * Only clears the token; the SDK also asks the server to end the session.
	 */
	public String logout(Context context) throws MalformedURLException, IOException {
		mAccessToken = null;
		return "true";
	}

	public boolean isSessionValid() { return mAccessToken != null; }
	public void setAccessToken(String token) { mAccessToken = token; }
	public String getAccessToken() { return mAccessToken; }

	public static interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}
}
