// Stand-in for the old Facebook SDK's Facebook class: no sign-in service can be had, so authorize and dialog report an error to their listener.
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

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		listener.onError(new DialogError("Facebook sign-in is not available"));
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		listener.onError(new DialogError("Facebook is not available"));
	}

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
