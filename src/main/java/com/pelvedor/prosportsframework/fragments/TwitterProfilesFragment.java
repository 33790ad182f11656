/*
 * Shows a list of Twitter profiles that are fetched once, on a background thread, into a static
 * cache shared by every instance of this fragment. The fetch starts in onAttach only when the
 * cache is empty and no fetch is running; mFetchingFor tracks the newest attached fragment, so
 * that fragment's adapter is the one notified. Each row has a checkbox whose state is saved in the
 * activity's preferences under the profile's entry in Const.TWITTER_PROFILES, copied into
 * profileEnabled and reported to the host activity through the listener. A Handler swaps a failed
 * web view in the selector list for an inline error page.
 */
package com.pelvedor.prosportsframework.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvedor.prosportsframework.R;
import com.pelvedor.prosportsframework.activity.MainFragmentActivity;
import com.pelvedor.prosportsframework.utils.Const;
import com.pelvedor.prosportsframework.utils.Utils;
import com.pelvedor.prosportsframework.view.HorizontalListView;
import com.pelvedor.prosportsframework.view.ProgressWebView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterProfilesFragment extends Fragment {
	Intent mIntent;
	OnTwitterProfileSelectedListener mListener;
	/**
	 * Indexed like Const.TWITTER_PROFILES and false until toggled; in this code it is written only
	 * by the row checkbox listener.
	 */
	static boolean [] profileEnabled = new boolean[Const.TWITTER_PROFILES.length];

	protected TwitterProfilesListAdapter mAdapter;
	boolean mIsFlinging;
	Handler mHandler;
	/**
	 * Profiles in the order their fetches succeeded; only the UI thread adds to it, and it
	 * outlives fragment instances, so a recreated fragment shows it at once.
	 */
	static ArrayList<TweetsFragment.TweetDataCache> mProfiles = new ArrayList<TweetsFragment.TweetDataCache>(); 
	/**
	 * The fragment whose list a running ProfileFetcher fills, the newest attached; null while none
	 * runs, so an attach in that time starts no second fetch.
	 */
	static TwitterProfilesFragment mFetchingFor;

	
	public interface OnTwitterProfileSelectedListener {
		public void OnTwitterProfileSelected(int pos);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initHandler();
		
		// The adapter reads the static cache directly, so a fresh adapter shows any profiles
		// already fetched.
		if(mAdapter == null)
			mAdapter = new TwitterProfilesListAdapter(getActivity());
	}
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		try {
			mListener  = (OnTwitterProfileSelectedListener)activity;
		} catch (ClassCastException e){
			throw new ClassCastException(activity.toString()
					+ " must implement OnItemSelectedListener");
		}
		
		// Fetch only when the cache is empty and no fetch is under way, so reattaching never
		// duplicates entries; a fetch under way fills this fragment's list from now on.
		if(mProfiles.size() == 0 && mFetchingFor == null){
			mFetchingFor = this;
			new Thread(new ProfileFetcher(getActivity())).start();
		}
		else if(mFetchingFor != null)
			mFetchingFor = this;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View returnView = inflater.inflate(R.layout.list_with_header, container, false);
		ListView listView = (ListView) returnView.findViewById(android.R.id.list);

		listView.setAdapter(mAdapter);
		
		// Divider fades from transparent at the edges to dark gray in the middle
		listView.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] {0,0xff222222,0}));
		listView.setDividerHeight(3);
		return returnView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		((MainFragmentActivity)getActivity()).setupMenuBar(null);
	}
		
    void initHandler() {
    	mHandler = new Handler() {
    		@Override
    		public void handleMessage(Message msg) {
    			// The message code maps to a Const.Msg constant; any other code is ignored.
    			switch(Const.Msg.int2Enum(msg.what)) {
    				case MESSAGE_WEBVIEW_RECEIVED_ERROR:
    					// msg.arg1 is the view id of the item inside the selector list; getView()
    					// must be non-null when the message arrives.
    					HorizontalListView list = (HorizontalListView)getView().findViewById(R.id.selector);
    					View view = list.findViewById(msg.arg1);
    					
    					if(view != null) {
    						ProgressWebView wv = (ProgressWebView) view.findViewById(R.id.photo);
    						TextView title = (TextView) view.findViewById(R.id.title);
    						if(wv!=null){
    							// Keeps the list's dark colors and shows the error text; with a
    							// null base URL, the page has no origin of its own.
    							String data = "<html><body style=\"color:#dddddd;text-align:center;vertical-align:middle;margin:0;padding:0;background-color:#222222;\"><img style=\"background-color:#222222;\" src=\"#URL#\" /><p>There was an error loading this content.  Please check your connection and try again.</body></html>";
    							wv.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
    						}
    						if(title!=null)
    							title.setVisibility(View.INVISIBLE);
    					}
    					break;
    				default:
    					break;
    			}
    		}
    	};
	}
	
	public Handler getHandler() {
		return mHandler;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	public boolean isFlinging() {
		return mIsFlinging;
	}


	/**
	 * Runs off the UI thread; each profile is added on the UI thread, in the order of
	 * Const.TWITTER_PROFILES, with its index there, since a failed fetch leaves a gap.
	 */
	class ProfileFetcher implements Runnable {
		Activity mActivity;
		public ProfileFetcher(Activity thisActivity) {
			mActivity = thisActivity;
		}
		@Override
		public void run() {
			for(int i = 0; i < Const.TWITTER_PROFILES.length; i++){
				// The screen name is lowercased for the query; each request and image download
				// blocks this thread in turn.
				JSONObject json = Utils.getJSONFromUrl(Const.URL_TWITTER + "user_profile.php?screen_name="+Const.TWITTER_PROFILES[i].toLowerCase());
				final TweetsFragment.TweetDataCache profileHolder = new TweetsFragment.TweetDataCache();
				// The index is set before the fetch, so it survives even when later fields fail.
				profileHolder.mProfileIndex = i;
				// A null response adds nothing, which shifts every later profile one position
				// down; each keeps its own index.
				if(json!=null){
					try {
						profileHolder.mProfileName = json.getString("screen_name");
						profileHolder.mProfileImage = Utils.getImageBitmap(json.getString("profile_image_url_https"));
						profileHolder.mProfileDescription = json.getString("description");
						profileHolder.mAuthorName = json.getString("name");
					} catch (JSONException e) {e.printStackTrace();}
					// Adding on the UI thread keeps the list from changing while the ListView
					// reads getCount or getView.
					mActivity.runOnUiThread(new Runnable(){
						public void run() {
							mProfiles.add(profileHolder);
							// The fetch can finish before onCreate of a newly attached fragment
							// has built its adapter, hence the null check.
							if(mFetchingFor.mAdapter!=null)
								mFetchingFor.mAdapter.notifyDataSetChanged();
						}
					});
				}
			}
			// Posted after every add, so it runs after them; if every fetch failed, the cache
			// stays empty and the next attach fetches again.
			mActivity.runOnUiThread(new Runnable(){
				public void run() {
					mFetchingFor = null;
				}
			});
		}
	}
	
	class TwitterProfilesListAdapter extends BaseAdapter implements Filterable {
		private LayoutInflater mInflater;
		Activity mActivity;

		public TwitterProfilesListAdapter(Activity activity) {
			mInflater = LayoutInflater.from(activity);
			mActivity = activity;
		}

		@Override
		public int getCount() {
			return mProfiles.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, so the listeners
			// below always attach to a fresh checkbox.
			View view = mInflater.inflate(R.layout.twitter_profile, null);
       		ImageView profile_image = (ImageView) view.findViewById(R.id.twitter_profile_image);
       		TextView author_name = (TextView) view.findViewById(R.id.twitter_author_name);
       		TextView profile_name = (TextView) view.findViewById(R.id.twitter_profile_name);
       		
			// The guard skips the text and image, but the lookups below still read
			// mProfiles.get(position).
			if(mProfiles.size() > position) {
				profile_image.setImageBitmap(mProfiles.get(position).mProfileImage);
				profile_name.setText("@"+mProfiles.get(position).mProfileName);
				author_name.setText(mProfiles.get(position).mAuthorName);
			}
			
	        final SharedPreferences prefs = getActivity().getPreferences(Activity.MODE_PRIVATE);
	        // The preference key comes from the fixed profile array by the row's profile index, not
	        // from the fetched screen name.
	        String profile = Const.TWITTER_PROFILES[mProfiles.get(position).mProfileIndex];
	        
			// A profile that has never been toggled defaults to shown (true).
			boolean toggleChecked = prefs.getBoolean(profile, true);
			// This is the profile index, not the list position: if profile 1 failed to load, list
			// position 1 holds index 2, and the listener reports 2.
			final int pos = mProfiles.get(position).mProfileIndex;
			final CheckBox checkBox = (CheckBox)view.findViewById(R.id.show_toggle);
			// The state is set before the listener is attached, so showing the saved value does
			// not write preferences or notify the activity.
			checkBox.setChecked(toggleChecked);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
					profileEnabled[pos] = checked;
					
					SharedPreferences.Editor prefsEditor = prefs.edit();
					prefsEditor.putBoolean(Const.TWITTER_PROFILES[pos], checked);
					// commit writes synchronously on the UI thread before the activity is told.
					prefsEditor.commit();
					mListener.OnTwitterProfileSelected(pos);
				}
			});

			view.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Clicking the row toggles the checkbox, which fires the change listener
					// above.
					checkBox.setChecked(!checkBox.isChecked());
				}
			});
			return view;
		}
		@Override
		public Filter getFilter() { return null; }
	}
}
