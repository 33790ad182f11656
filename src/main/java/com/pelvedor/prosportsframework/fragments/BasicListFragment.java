package com.pelvedor.prosportsframework.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvedor.prosportsframework.R;
import com.pelvedor.prosportsframework.activity.MainFragmentActivity;
import com.pelvedor.prosportsframework.utils.Const;

/**
 * List fragment that shows the shared feed adapter held by MainFragmentActivity and reports taps
 * to its host activity. The host must implement OnItemSelectedListener and be a
 * MainFragmentActivity.
 */
public class BasicListFragment extends ListFragment {
	static public String pubKey3 = "A3RojH7FEeYjhgTIMnRto8dn2JKUurSqxJOnIKUS/eYY4+p4Bli9InUcGvyy";

	OnItemSelectedListener mListener;
	boolean mLoadComplete;
	Intent mIntent;
	boolean mCloseMe = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The adapter is the static one owned by MainFragmentActivity, so every instance of this
		// fragment shows the same list.
		setListAdapter(MainFragmentActivity.mAdapter);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Check that the container activity has implemented the callback interface
		try {
			// The cast fails fast at attach time, so a host without the callback never reaches
			// onListItemClick.
			mListener = (OnItemSelectedListener) activity;
		}
		catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement OnArticleSelectedListener");
		}
	}

	//----------------------------------------------------------------------------------
	/*
	* Method: onCreateView()
	*
	* When building the view, set an onTouch listener on the list view.  We will use this
	* to reset the "close me" if the user decides to stay in the app.  Otherwise we show
	* the close dialog box.
	*
	* Parameters:
	*    in LayoutInflater inflater - inflater object
	*    in ViewGroup container - contaioner view for this item
	*    in Bundle savedInstanceState - saved state bundle
	*
	* Returns: View
	*/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list_with_header, container, false);
		ListView list = (ListView) view.findViewById(android.R.id.list);
		list.setOnTouchListener(new View.OnTouchListener() {
			// ----------------------------------------------------------------------------------
			/*
			* Method: onTouch()
			* Moved your finger on the list view? Set so it won't close app if hit back button...
			*
			* Parameters:
			* 	in View v - view being touched
			*   in MotionEvent event - event data
			*/
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the list clears the close flag; returning false leaves the event to
				// the list, so scrolling and clicks still work.
				mCloseMe = false;
				return false;
			}
		});

		return view;
	}

	//----------------------------------------------------------------------------------
	/*
	 * Method: onResume()
	 * 
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		MainFragmentActivity activity = (MainFragmentActivity)getActivity();
		activity.setupMenuBar(null);
		activity.resumeContent(); 
		
		// Walks exactly four parents up to reach the layout that holds the title bar and home
		// icon; changing how this fragment is nested breaks this lookup.
		View parentView = (View)(getView().getParent().getParent().getParent().getParent());
		TextView titleBar = (TextView)parentView.findViewById(R.id.bar_title);
		ImageView homeIcon = (ImageView)parentView.findViewById(R.id.left_arrow);
		Drawable myDrawable = getResources().getDrawable (R.drawable.ic_menu_white_24dp);		
		homeIcon.setImageDrawable(myDrawable);
		
		// Set the title bar title based on type
		switch(MainFragmentActivity.mFeed.getType()) {
			case ARTICLES:
				titleBar.setText(getResources().getString(R.string.title_articles));
				break;
			case BLOGS:
				titleBar.setText(getResources().getString(R.string.title_blogs));
				break;
			case PHOTO_GALLERIES:
			    titleBar.setText(getResources().getString(R.string.title_photos));
			    break;
		}
	}

	//----------------------------------------------------------------------------------
	/*
	* Method: onListItemClick()
	*
	* Open up the content screen
	*
	* Parameters:
	*    in ListView l - list view
	*    in View v - view
	*    in int position - position in the list of selected item
	*    in long id - db id
	*/
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The position is passed on unchanged; mapping it to feed data is the listener's job.
		mListener.OnItemSelected(position);
	}

	//----------------------------------------------------------------------------------
	/*
	 * Method: onDestroy()
	 * 
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public ListView getListView() {
		View view = getView();
		// Returns null before the view exists or after it is torn down, instead of throwing as the
		// base class does.
		return view != null ? (ListView)view.findViewById(android.R.id.list) : null;
	}

	//----------------------------------------------------------------------------------
	/*
	 * Method: reset()
	 * Clear the load complete flag and allow closing again.
	 * 
	 */
	public void reset() {
		// Restores the state a fresh instance starts in: not loaded, and allowed to close.
		mLoadComplete = false;
		mCloseMe = true;
	}

	//----------------------------------------------------------------------------------
	/*
	 * Method: updateIntent()
	 * Currently does nothing.
	 * 
	 */
	void updateIntent(int position) {
		return;
	}

	public interface OnItemSelectedListener {
		public void OnItemSelected(int position);
	}

	public boolean closeMe() {
		return mCloseMe;
	}

	public void setCloseMe(boolean value) {
		mCloseMe = value;
	}
}
