/*
 * Handles start requests for the contest-check action when a contest feed URL is configured. It
 * fetches that RSS feed on a new thread and stores the feed's link in "prefs.dat" under the
 * contest key when it differs from the stored value. Binding is not supported, and the service
 * asks to be restarted if it is killed.
 */
package com.pelvedor.prosportsframework.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.pelvedor.prosportsframework.utils.Const;
import com.pelvedor.prosportsframework.utils.FeedManager;

public class BackgroundService extends Service {
	/**
	 * Written and cleared only inside the worker thread started by onStartCommand.
	 */
	String mContestLink;
	

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A sticky service can be restarted with a null intent, which is ignored here.
		if (intent != null)
		{
			String action = intent.getAction();
			
		    if (action != null && action.equals(Const.INTENT_ACTION_CHECK_CONTEST_RSS) && Const.URL_CONTEST_RSS != null)
		    new Thread(new Runnable() { public void run() {
		    {
		    	SharedPreferences prefs = BackgroundService.this.getSharedPreferences("prefs.dat", 0);

		    	// The link saved by an earlier run, or null on the first run; the new link is
		    	// compared against it.
		    	String contestRssUrl = prefs.getString("prefs_key_contest_url", null);
		    	
		    	FeedManager.RSSHandler rh = new FeedManager.RSSHandler();
		    	// The parse runs on its own thread, off the thread that delivered the start request.
		    	FeedManager.FeedParser.parse(null, Const.URL_CONTEST_RSS, rh);
		    	mContestLink = rh.getLink();

		    	// With the debug flag set, a fixed test link replaces the parsed one, and the
		    	// check below always writes it.
		    	if (Const.DEBUG_CONTEST) // for testing purposes
		    	{
		    		mContestLink = "test_link";
		    	}
		    	
		    	// if the link in rss is new then copy the link to shared prefs
		    	if (mContestLink != null && mContestLink.length() > 0)
		    	{
			    	SharedPreferences.Editor prefsEditor = prefs.edit();
			   		
			   		// Example: stored "a", feed link "b" writes "b"; stored "b", feed link "b"
			   		// writes nothing.
			   		if (Const.DEBUG_CONTEST || (contestRssUrl == null || !contestRssUrl.equals(mContestLink)))
			   		{
			   			prefsEditor.putString("prefs_key_contest_url", mContestLink);
			   			// commit writes synchronously, which is acceptable here because this runs
			   			// on the worker thread.
			   			prefsEditor.commit();
			   		}
			   		
			    	mContestLink = null;
		    	}
		    }
		    } }).start();
		}
		
		return Service.START_STICKY;
	}
}
