/*
 * Shows tweets from the profiles in Const.TWITTER_PROFILES that the user has enabled in the
 * activity's preferences. The adapter, the tweet list, the profile images and the per-profile
 * enabled flags are static, so they outlive the view: a new view with a non-empty cache shows it
 * again and only applies preference changes. Worker threads download timelines and profiles as
 * JSON, append to the shared list, then post to the UI thread to hand the adapter a sorted copy
 * and dismiss the "spinner_dialog". update compares the stored flags with current preferences to
 * fetch newly enabled profiles or remove tweets of disabled ones.
 */
package com.pelvedor.prosportsframework.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.pelvedor.prosportsframework.R;
import com.pelvedor.prosportsframework.activity.MainFragmentActivity;
import com.pelvedor.prosportsframework.utils.Const;
import com.pelvedor.prosportsframework.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TweetsFragment extends Fragment {
	static TweetsListAdapter mTweetsAdapter;
	/**
	 * One flag per profile, same index as Const.TWITTER_PROFILES, holding the state the cache was
	 * last built for; update diffs preferences against it.
	 */
	static boolean profileEnabled[] = new boolean[Const.TWITTER_PROFILES.length];
	static ArrayList<TweetDataCache> mTweets = new ArrayList<TweetDataCache>();
	/**
	 * Keyed by screen_name; an image is downloaded only when its name has no entry yet.
	 */
	static HashMap<String, Bitmap> mProfileImages = new HashMap<String, Bitmap>();
	static int count = 0;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {   	

    	View v = inflater.inflate(R.layout.tweets, container, false);
    	final ListView tweetList = (ListView) v.findViewById(R.id.tweets_list);
    	
    	// Created only on the first view; later views share this adapter and its display list.
    	if (mTweetsAdapter == null)
    		mTweetsAdapter = new TweetsListAdapter(getActivity());
    	
    	tweetList.setAdapter(mTweetsAdapter);
    	
    	// An empty cache means a first load: each profile's flag is read (default true) and
    	// recorded, and enabled profiles are fetched. Otherwise the cache is shown at once and
    	// update applies any preference changes.
    	if (mTweets.size() == 0)
    	{
	    	ArrayList<Integer> profiles = new ArrayList<Integer>();
	    	for (int i = 0 ; i < Const.TWITTER_PROFILES.length ; i++)
	    	{	    	
	    		// getPreferences(0) opens the activity's own private preferences, where each
	    		// profile's flag is stored under its name.
	    		SharedPreferences settings = getActivity().getPreferences(0);
	        	boolean profileStatus = settings.getBoolean(Const.TWITTER_PROFILES[i], true);
	        	
	    		profileEnabled[i] = profileStatus;
	    		if (profileStatus == true)
	    			profiles.add(i);
	    	}
	        	
	    	if (profiles.size() > 0)
	    	  new Thread(new MultiProfileTweetsFetcher(getActivity(), profiles)).start();
	    	else
	    	{
	    		// No fetcher thread will start, so the spinner must be dismissed here.
	    		clearSpinner();
	    		Toast.makeText(getActivity(), getResources ().getString(R.string.msg_twitter_no_profiles_selected), Toast.LENGTH_LONG).show();
	    	}	
    	}    	
    	else
    	{
    		clearSpinner();
    		update();
    	}
    			     
    	return v;
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
 
    	MainFragmentActivity act = ((MainFragmentActivity) getActivity());
    	
    	act.setupMenuBar(Const.ContentType.CONTENTTYPE_TWITTER);
    	
    	// The header holding bar_title and left_arrow is taken as the view four parent levels
    	// above this fragment's root, so this depends on the activity's layout nesting.
    	View header = (View) getView().getParent().getParent().getParent().getParent();
    	
    	TextView title = (TextView) header.findViewById(R.id.bar_title);
    	title.setText(getResources().getString(R.string.title_tweets));
    	
    	ImageView leftIcon = (ImageView) header.findViewById(R.id.left_arrow);

        Drawable myDrawable = getResources().getDrawable(R.drawable.ic_menu_white_24dp);
        leftIcon.setImageDrawable(myDrawable);    
    }   
    
    /**
     * Profiles whose stored flag equals the preference are skipped by continue; changed ones go to
     * a list and have their flag updated. Example: stored {true, false} and preferences {false,
     * true} give remove [0] and add [1].
     */
    public void update ()
    {
    	SharedPreferences settings = getActivity().getPreferences(0);
    	ArrayList<Integer> profilesAdd = new ArrayList<Integer>();
    	ArrayList<Integer> profilesRemove = new ArrayList<Integer>();
    	
    	//get the diff
    	for (int i = 0 ; i < profileEnabled.length ; i++)
    	{
    		boolean status = settings.getBoolean(Const.TWITTER_PROFILES[i], true);
    		if (profileEnabled[i] == true && status == false) profilesRemove.add(i);
    		else if (profileEnabled[i] == false && status == true) profilesAdd.add(i);
    		else continue;
    		
    		profileEnabled[i] = status;
    	}
    	
    	//fetch and add tweets from new profiles
    	if (profilesAdd.size() > 0 )
    		new Thread(new MultiProfileTweetsFetcher(getActivity(), profilesAdd)).start();
    	
    	//remove deleted profiles
    	if(profilesRemove.size() > 0)
    		new Thread(new TweetScrubber(getActivity(), profilesRemove)).start();		
    }
    
    /**
     * Runs on a worker thread. Reads the "posts" array from home_timeline.php for the profile,
     * then user_profile.php for the same name; each post becomes a cache entry with its text,
     * created_at, the profile's screen_name and parsed date, appended unsorted to mTweets. A
     * JSONException ends the loop, but posts added before it stay.
     */
    void fetchTweets (Activity activity, int profileIdx)
    {	
    	String twitterServiceHomeTimeline = Const.URL_TWITTER + "home_timeline.php?screen_name=";
    	String url = twitterServiceHomeTimeline + Const.TWITTER_PROFILES[profileIdx];
    	JSONObject jObject = Utils.getJSONFromUrl(url);
	    JSONArray resArray = null; 
	   	
	    try {
			if (jObject != null)
			{
				resArray = jObject.getJSONArray("posts");	
					
				String profileServiceURL = Const.URL_TWITTER + "user_profile.php?screen_name=";
				url = profileServiceURL + Const.TWITTER_PROFILES[profileIdx];
				
				JSONObject profile = Utils.getJSONFromUrl(url);
				// If the profile request fails, none of the timeline's posts are added.
				if (profile == null) return;
					
				for (int j = 0 ; j < resArray.length() ; j++)
				{	
					TweetDataCache tweet = new TweetDataCache();
					
					JSONObject post = resArray.getJSONObject(j);
					tweet.mText = post.getString("text");
					tweet.mTime = post.getString("created_at");
					
					tweet.mProfileName = profile.getString("screen_name");
					
					if (mProfileImages.get(tweet.mProfileName) == null)
					{
						mProfileImages.put(tweet.mProfileName, Utils.getImageBitmap(profile.getString("profile_image_url_https")));						
					}
					
					tweet.mDate = getDate(tweet.mTime);
					mTweets.add(tweet);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * getFragmentManager is null when the fragment is not attached; an IllegalStateException from
     * dismiss is ignored so a late callback cannot crash.
     */
    void clearSpinner ()
    {
    	
    	FragmentManager manager = getFragmentManager();
    	
    	if (manager != null)
    	{
	    	DialogFragment newFragment = (DialogFragment) manager.findFragmentByTag("spinner_dialog");
	    	
	    	if (newFragment != null)
			{
	    		try {
					newFragment.dismiss();
	    		} catch (IllegalStateException e) {
	    			//ignore
	    		}
			}
    	}
    }
    
    /**
     * Splits on runs of spaces, commas and colons. Example: "Wed Aug 27 13:08:45 +0000 2008" gives
     * [Wed, Aug, 27, 13, 08, 45, +0000, 2008], so month 7, day 27, 13:08:45, year 2008. The zone
     * token is ignored and the calendar uses the device's default zone; an unknown month stays 0,
     * fewer than eight tokens throw ArrayIndexOutOfBoundsException and non-numeric fields
     * NumberFormatException.
     */
    static GregorianCalendar getDate(String text)
    {
    	String delims = "[ ,:]+";
    	String[] tokens = text.split(delims);
    	String month = tokens[1];
    	
    	int m = 0;
    	if (month.equalsIgnoreCase("jan")) m = 0;
    	else if (month.equalsIgnoreCase("feb")) m = 1;
    	else if (month.equalsIgnoreCase("mar")) m = 2;
    	else if (month.equalsIgnoreCase("apr")) m = 3;
    	else if (month.equalsIgnoreCase("may")) m = 4;
    	else if (month.equalsIgnoreCase("jun")) m = 5;
    	else if (month.equalsIgnoreCase("jul")) m = 6;
    	else if (month.equalsIgnoreCase("aug")) m = 7;
    	else if (month.equalsIgnoreCase("sep")) m = 8;
    	else if (month.equalsIgnoreCase("oct")) m = 9;
    	else if (month.equalsIgnoreCase("nov")) m = 10;
    	else if (month.equalsIgnoreCase("dec")) m = 11;
    	
    	int hour = Integer.valueOf(tokens[3]);
    	int min = Integer.valueOf(tokens[4]);
    	int sec = Integer.valueOf(tokens[5]);
    	int year = Integer.valueOf(tokens[7]);
    	int day = Integer.valueOf(tokens[2]);
    	
    	GregorianCalendar cal = new GregorianCalendar(year, m, day, hour, min, sec);
    	return cal;
    }
    
    /**
     * Fetches the given profiles one after another off the UI thread, then on the UI thread gives
     * the adapter a sorted copy of the whole cache and dismisses the spinner.
     */
    class MultiProfileTweetsFetcher implements Runnable {

    	Activity mActivity;
    	ArrayList<Integer> mIndices;
    	public MultiProfileTweetsFetcher(Activity thisActivity, ArrayList<Integer> profiles) {
			this.mActivity = thisActivity;
			this.mIndices = profiles;
		}

		@Override
		public void run() {
			for (int i = 0; i < mIndices.size(); i++) {
				fetchTweets(mActivity, mIndices.get(i));
			}

			// refresh the list and hide the spinner
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mTweetsAdapter != null) {
						mTweetsAdapter.update(mTweets);
						mTweetsAdapter.notifyDataSetChanged();
						clearSpinner();
					}
				}
			});
		}
    }
    
    /**
     * Removes from the shared cache every tweet whose profile name matches, ignoring case, any of
     * the given disabled profiles, then refreshes the adapter on the UI thread.
     */
    class TweetScrubber implements Runnable
    {
    	Activity mActivity;
    	String mProfileName;
    	ArrayList<Integer> mIndices;
    	
    	public TweetScrubber(Activity activity, ArrayList<Integer> profileIndice) {
    		mActivity = activity;
    		mIndices = profileIndice;
		}

		@Override
		public void run() {
			// remove tweets from profiles that were unselected
			for (int i = 0; i < mTweets.size();) {
				boolean keep = true;
				for (int j = 0; j < mIndices.size(); j++) {
					TweetDataCache cache = mTweets.get(i);
						
					// A null entry leaves keep true, so it is stepped over.
					if (cache == null)
						break;
					
					String profileName = cache.mProfileName;

				    if (profileName.equalsIgnoreCase(Const.TWITTER_PROFILES[mIndices.get(j)])) {
				    	mTweets.remove(i);
				    	keep = false;
				    	break;
					}
				}

				if (keep)
					i++;
			}				
			
			// update the list view
			mActivity.runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
			    	mTweetsAdapter.update(mTweets);	
			    	mTweetsAdapter.notifyDataSetChanged();
			    }
			});	
		}

    	
    }
    
    /**
     * One tweet; fetchTweets sets mText, mTime, mProfileName and mDate, and the string fields
     * start empty rather than null.
     */
    static class TweetDataCache
    {
    	Bitmap 		mProfileImage;
    	String 		mProfileDescription;
    	String 		mProfileName;
    	String 		mAuthorName;
    	String	 	mTime;
    	String		mText;
    	GregorianCalendar mDate;
    	int			mProfileIndex;	// a profile's index in Const.TWITTER_PROFILES
    	
    	public TweetDataCache()
    	{ 
    		mProfileDescription = new String();
    		mProfileName = new String();
    		mAuthorName = new String();
    		mTime = new String(); 
    		mText = new String();
    	}
    }
    
    /**
     * Orders newest first by comparing the sign of the long difference instead of casting it to
     * int, which could overflow. Example: lhs at 1000 ms and rhs at 2000 ms give diff 1000, so 1
     * and lhs sorts after rhs.
     */
    static class TweetsComparator implements Comparator<TweetDataCache> {

		@Override
		public int compare(TweetDataCache lhs, TweetDataCache rhs) {
			long diff = rhs.mDate.getTimeInMillis() - lhs.mDate.getTimeInMillis();
			if (diff == 0) return 0;
			
			return (diff < 0 ) ? -1 : 1;
		}
	}    
    
    /**
     * Rows come from a private sorted copy, so changes worker threads make to mTweets appear only
     * after update is called.
     */
    public static class TweetsListAdapter extends BaseAdapter implements Filterable {

    	private LayoutInflater 		mInflater;
    	ArrayList<TweetDataCache> 	mTweetsDisplayList = new ArrayList<TweetDataCache>();
    	/**
    	 * Pattern for the same created_at text that getDate parses, with English day and month
    	 * names whatever the device's language; the single-letter day, hour, minute and second
    	 * fields also accept two-digit values.
    	 */
    	private SimpleDateFormat 	format = new SimpleDateFormat("EEE MMM d k:m:s zzz yyyy", Locale.US);
    	
    	public TweetsListAdapter(Context context) {
    		super();
    		mInflater = LayoutInflater.from(context);			
    	}
    	
    	public synchronized void update(ArrayList<TweetDataCache> tweets)
    	{
    	   count = 0;
    	   // clone makes a new list that shares the same TweetDataCache objects.
    	   mTweetsDisplayList = (ArrayList<TweetDataCache>)tweets.clone();
    	   if (mTweetsDisplayList.size() > 1)
    	   {
    		   try
    		   {
    			  // If the sort throws IllegalArgumentException the copy is kept in whatever order
    			  // it has.
    			  Collections.sort(mTweetsDisplayList, new TweetsComparator());    	
    		   } catch (IllegalArgumentException ex) { }
    	   }
    	}
    	
    	public int getCount() {
    		 return mTweetsDisplayList.size();
    	}

    	/**
    	 * Returns null and id 0; getView reads rows straight from the display list.
    	 */
    	public Object getItem(int idx) { return null; }

    	public long getItemId(int idx) {  return 0; }

    	@Override
    	public Filter getFilter() { return null; }

    	public View getView(int index, View row, ViewGroup parent) {
    	
    		// A new row is inflated on every call and the recycled row is ignored.
    		View v = mInflater.inflate(R.layout.tweets_row, null);

       		ImageView profileImage = (ImageView) v. findViewById(R.id.twitter_profile_image);
    		TextView profileName = (TextView) v. findViewById(R.id.twitter_profile_name);
        	RelativeTimeTextView date = (RelativeTimeTextView) v. findViewById(R.id.tweet_time);
        	TextView tweetText = (TextView) v. findViewById(R.id.tweet_text);
        	
        	Date timeObject = null;
			// The shown time is parsed from the raw created_at text; if parsing fails it falls
			// back to the current time, so the row reads as just posted.
			try {
				timeObject = format.parse(mTweetsDisplayList.get(index).mTime);
			} catch (ParseException e) {
				timeObject = new Date();
				e.printStackTrace();
			}
			
			date.setReferenceTime(timeObject.getTime());
			date.setTextColor(Color.GRAY);
			tweetText.setText(mTweetsDisplayList.get(index).mText);
			Linkify.addLinks(tweetText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
			
			// The image comes from the shared map by name and is null if none was stored for it.
			profileImage.setImageBitmap(mProfileImages.get(mTweetsDisplayList.get(index).mProfileName));
			profileName.setText("@" + mTweetsDisplayList.get(index).mProfileName);
			profileName.setTypeface(null, Typeface.BOLD);
			
    		return v;
    	}
    }
}
