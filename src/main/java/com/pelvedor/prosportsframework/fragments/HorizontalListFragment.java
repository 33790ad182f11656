/*
 * Shows a horizontal strip of items from an adapter held in a static field of
 * MainFragmentActivity, and reports taps to the host activity, but only on large screens. onAttach
 * casts the host to the selection callback, onCreate builds a UI-thread Handler, and onCreateView
 * inflates the strip and wires its click and touch listeners. mCloseMe starts true and the first
 * touch on the strip sets it false; callers read it through closeMe and restore it with reset or
 * setCloseMe. Worker code can post a web-view error message to getHandler, which swaps the failing
 * cell's content for an inline error page.
 */
package com.pelvedor.prosportsframework.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvedor.prosportsframework.R;
import com.pelvedor.prosportsframework.activity.MainFragmentActivity;
import com.pelvedor.prosportsframework.utils.Const;
import com.pelvedor.prosportsframework.view.HorizontalListView;
import com.pelvedor.prosportsframework.view.ProgressWebView;

public class HorizontalListFragment extends Fragment {
	public static String pubKey2 = "YOUR_PUBLIC_KEY_PART_2";
	/**
	 * The host activity must implement this; it receives the adapter position of the tapped item.
	 */
	public interface OnItemSelectedListener {
		public void OnItemSelected(int index);
	}

	OnItemSelectedListener mListener;
	/**
	 * Stays true until the strip is touched; a caller can read it to decide whether the fragment
	 * may be dismissed.
	 */
	boolean mCloseMe = true;
	/**
	 * Built in onCreate, so getHandler returns null if it is called before that.
	 */
	Handler mHandler;
	Intent mIntent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initHandler();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Rethrowing with the activity's name makes a host without the interface fail at attach
		// time instead of on the first tap.
		try {
			mListener = (OnItemSelectedListener) activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
		}
	}

	public boolean closeMe() {
		return(mCloseMe);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// main entry point for user interface; fires when our fragment is rendered
		View view;
		ImageView imageView;
		HorizontalListView horizontalListView;

		view = inflater.inflate(R.layout.basic_horizontal_list, container, false /*attachToRoot*/);

		imageView = (ImageView)view.findViewById(R.id.divider_bar);
		imageView.setBackgroundResource(Const.RESOURCE_ID_SLITHER);

		horizontalListView = (HorizontalListView)view.findViewById(R.id.selector);
		// Every instance of this fragment reads the same static adapter, so all of them show
		// whatever data that one object holds.
		horizontalListView.setAdapter(MainFragmentActivity.mAdapter);
		horizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View child, int position, long id) {
				// On other screen sizes a tap is ignored here.
				if (Const.IS_LARGE_SCREEN) {
					mListener.OnItemSelected(position); // update our view
				}
			}
		});
		horizontalListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// any touch on the list keeps the fragment open
				mCloseMe = false;
				// Returning false leaves the event unconsumed, so the list still scrolls and the
				// click listener still fires.
				return(false);
			}
		});
		return(view);
	}

	public HorizontalListView getHorizontalListView() {
		View view;
		HorizontalListView horizontalListView;
		// getView is null before onCreateView and after the view is destroyed, so this method
		// needs a live view.
		view = getView();
		horizontalListView = (HorizontalListView)view.findViewById(R.id.selector);
		return(horizontalListView);
	}

	void initHandler() {
		mHandler = new Handler() {
			/*
			 * subclass to handle messages from threads
			 * this runs on the UI thread
			 * if we need messaging, it gets implemented here
			 */
			@Override
			public void handleMessage(Message msg) {
				View cellView;
				ProgressWebView cellWebView;
				TextView cellTextView;
				String data;
				Const.Msg messageID;

				// msg.what is mapped to the message enum; only the web-view error case does
				// anything.
				messageID = Const.Msg.int2Enum(msg.what);
				switch(messageID) {
				case MESSAGE_WEBVIEW_RECEIVED_ERROR:
					// A message that arrives after the view was destroyed has no cell to replace.
					if (getView() == null)
						break;
					// replace offending image with an error page
					HorizontalListView horizontalListView = (HorizontalListView)getView().findViewById(R.id.selector);
					// msg.arg1 is used as the view id of a cell inside the list; if no child
					// currently has that id, the message is dropped.
					cellView = horizontalListView.findViewById(msg.arg1);
					if (cellView != null) {
						cellWebView = (ProgressWebView)cellView.findViewById(R.id.photo);
						cellTextView = (TextView)cellView.findViewById(R.id.title);
						if (cellWebView != null) {
							data = "<html>" +
									"<body style=\"color:#dddddd;" +
									"text-align:center;" +
									"vertical-align:middle;" +
									"margin:0;" +
									"padding:0;" +
									"background-color:#222222;\">" +
									"<img style=\"background-color:#222222;\" src=\"#URL#\" />" +
									"<p>There was an error loading this content.  Please check your connection and try again." +
									"</body>" +
									"</html>";
							// The page is loaded as UTF-8 HTML with no base URL, so it replaces
							// whatever the cell's web view was showing.
							cellWebView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
						}
						if (cellTextView != null) {
							// INVISIBLE, not GONE, hides the title but keeps the cell's layout
							// size unchanged.
							cellTextView.setVisibility(View.INVISIBLE);
						}
					}
					break;
				default:
					break;
				}
			}
		};
	}

	public Handler getHandler() {
		return(mHandler);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	public void reset() {
		mCloseMe = true;
	}

	public void setCloseMe(boolean closeMe) {
		mCloseMe = closeMe;
	}

	void updateIntent(int index) {
		return;
	}
}
