/*
 * Wraps the Facebook SDK object for sharing a link. post opens the feed dialog directly when a
 * session is valid or a saved token can be restored. Otherwise it first authorizes with publish
 * permission and opens the dialog once login completes. After each completed dialog, the access
 * token is saved in "prefs.dat" under the Facebook token key, and logout clears it. The hosting
 * activity passes its activity results to the static authorizeCallback so that authorization can
 * finish.
 */
package com.pelvedor.prosportsframework.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.IOException;
import java.net.MalformedURLException;

public class FacebookMgr {

	/**
	 * Static so that authorizeCallback can reach it without an instance; each new FacebookMgr
	 * replaces it, so the most recently constructed manager's object is the one used.
	 */
	static Facebook mFB;
	
	Activity mActivity;
	String mApplicationID;
	String mAccessToken = null;

	
	public FacebookMgr(Activity inActivity) {
		mActivity = inActivity;
		mApplicationID = Const.FACEBOOK_APPID;
		mFB = new Facebook(mApplicationID);
		// Token saved by an earlier session, or null if none was saved.
		mAccessToken = mActivity.getSharedPreferences("prefs.dat", 0).getString("prefs_key_facebook_token", null);
	}

	public static void authorizeCallback(int requestCode, int resultCode, Intent data)
	{
		// Requires that a FacebookMgr has been constructed first, since only the constructor
		// assigns mFB.
		mFB.authorizeCallback(requestCode, resultCode, data);

	}
	
	public void loginAndPost(String inLink, String inTitle, String inDescription)
	{
		mFB.authorize(mActivity, new String[] { "publish_stream" }, new FBLoginAndPostListener(inLink, inTitle, inDescription));
	}
	
	public void login()
	{
		mFB.authorize(mActivity, new String[] { "publish_stream" }, new FBDialogListener());
	}

	
	public void logout()
	{
		// the SDK logout does network I/O, so run it off the calling thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mFB.logout(mActivity);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();

		// Runs immediately, without waiting for the SDK logout thread to finish. Storing null
		// removes the key, so later reads return the null default.
		mAccessToken=null;
		SharedPreferences prefs = mActivity.getSharedPreferences("prefs.dat", 0);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("prefs_key_facebook_token", mAccessToken);
		prefsEditor.commit();
	}
	
	public boolean isLoggedIn()
	{
		// True when the session is valid. Otherwise a saved token is restored into the SDK and
		// true is returned on that basis alone; false is returned only when no token is saved.
		boolean success = true; 
		if (!mFB.isSessionValid())
		{
			if (mAccessToken != null)
				mFB.setAccessToken(mAccessToken);
			else
				success = false;
		}
		return success;
	}
	public void showPostDialog( String inLink, String inTitle, String inDescription)
	{
		Bundle parameters = new Bundle();

		parameters.putString("name", inTitle);
		parameters.putString("caption", inDescription);
		parameters.putString("link", inLink);
		
		// Opens the SDK's "feed" dialog prefilled with the link, title and description; on
		// completion the listener saves the token.
		mFB.dialog(mActivity, "feed",parameters , new FBDialogListener());
		
		return;
	}
	public void post(String inLink, String inTitle, String inDescription)
	{
		// Chooses between showing the dialog now and logging in first, then showing it from the
		// login listener's onComplete.
		if(isLoggedIn())
		{

			showPostDialog(inLink, inTitle, inDescription);

		}
		else
		{
			loginAndPost(inLink, inTitle, inDescription);
		}
	}
	
	/**
	 * Shared callback for login and the feed dialog: completion persists the SDK's current token,
	 * errors are only logged, and cancelling does nothing.
	 */
	class FBDialogListener implements Facebook.DialogListener {

		@Override
		public void onComplete(Bundle values) {
			mAccessToken = mFB.getAccessToken();

			SharedPreferences prefs = mActivity.getSharedPreferences("prefs.dat", 0);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString("prefs_key_facebook_token", mAccessToken);
			prefsEditor.commit();
		}

		@Override
		public void onFacebookError(FacebookError e) {
			Log.d("Facebook", "onFacebookError");
		}

		@Override
		public void onError(DialogError e) {
			Log.d("Facebook", "onError");
		}

		@Override
		public void onCancel() {
		}
		
	}
	
	/**
	 * Remembers the post contents so that the feed dialog can be opened once authorization
	 * completes.
	 */
	class FBLoginAndPostListener extends FBDialogListener
	{
		String mUrl;
		String mTitle;
		String mDescription;
		
		public FBLoginAndPostListener(String inUrl, String inTitle, String inDescription)
		{
			mTitle = inTitle;
			mUrl = inUrl;
			mDescription = inDescription;
		}
		
		@Override
		public void onComplete(Bundle values) {
			// Calls super first so the new token is saved before the post dialog opens.
			super.onComplete(values);
			showPostDialog( mUrl, mTitle, mDescription);
		}
		
	}
}
