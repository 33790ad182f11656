/*
 * Builds a navigation overlay: a menu list on the left, capped at 320dp wide, and an image that
 * fills the rest of the screen width. A tap clears the old row highlight, tells the host activity,
 * highlights the new row and stores its index in the adapter. The adapter's selected index is the
 * one piece of shared state, and clearSelection, getSelection and setSelection all go through it.
 * onResume calls back into MainFragmentActivity, so the host must be that class as well as a
 * listener.
 */
package com.pelvedor.prosportsframework.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelvedor.prosportsframework.R;
import com.pelvedor.prosportsframework.activity.MainFragmentActivity;
import com.pelvedor.prosportsframework.utils.Const;
import com.pelvedor.prosportsframework.view.NavListAdapter;

public class NavFragment extends Fragment {

	public interface OnNavItemSelectedListener {
		public void OnNavItemSelected(int index);
	}
	private OnNavItemSelectedListener mListener;

	protected ListView mNavListView;
	private ImageView mNavExtra;
	/**
	 * The order matters: clearSelection finds the old row through the adapter's stored index, so
	 * it must run before setSelectedIndex overwrites it. Clicks that arrive after the fragment is
	 * detached are dropped.
	 */
	protected AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (getActivity() != null) {
				clearSelection();
				mListener.OnNavItemSelected(position);
				setSelectedViewBackground(view);
				NavListAdapter navListAdapter = (NavListAdapter)mNavListView.getAdapter();
				navListAdapter.setSelectedIndex(position);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		// let's make sure we're attached to a class that can receive our messages
		super.onAttach(activity);
		try {
			mListener = (OnNavItemSelectedListener)activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnNavItemSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
        float width = dm.widthPixels;
        // getDimension returns pixels, so all the width arithmetic below is in pixels, and only
        // the 320 cap is in dp.
        float height = getResources().getDimension(R.dimen.titleBarHeight);

        // nav list is capped at 320dp wide
        float leftWidth = width - height;
        // Example: a 1440px-wide screen at density 3.5 with a 196px title bar gives 1244px, about
        // 355dp, which is over the cap, so the list becomes 1120px and the image gets 320px. On a
        // 1080px screen at density 3 with a 168px bar, 912px is 304dp and is kept.
        float dpLeft = (leftWidth / dm.density);
        if(dpLeft > 320f)
        {
            leftWidth = 320f * dm.density;
        }
        float rightWidth = width - leftWidth;


		// inflate our layout
		View view = inflater.inflate(R.layout.fragment_nav_list, container, false /*attachToRoot*/);
        // ListView, of your menu (pre made)
		mNavListView = (ListView)view.findViewById(R.id.nav_listview);
        // Attach an adapter to this nav listview
		mNavListView.setAdapter(new NavListAdapter());
        // This is the listener to act upon listitem click
		mNavListView.setOnItemClickListener(mOnItemClick);
        // The cast truncates any fraction; this changes the layout params the inflated layout
        // already holds.
        mNavListView.getLayoutParams().width = (int)leftWidth;


        // This contains the remaining portion of the NAV overlay. (right of nav list)

		mNavExtra = (ImageView)view.findViewById(R.id.nav_extra);
		mNavExtra.getLayoutParams().width = (int)rightWidth;
		// Passing null still marks the image clickable, so taps on the empty area are absorbed
		// instead of reaching views beneath the overlay.
		mNavExtra.setOnClickListener(null);

		return(view);
	}
	
	@Override
	public void onResume() {
		super.onResume();
        ((MainFragmentActivity) getActivity()).resumeNavigation();

	}

    /**********
     * SELECTION METHODS
     */

	public void clearSelection() {
		/*
		 * cleanup old selection
		 */
        NavListAdapter navListAdapter;
        View cell;
		if (mNavListView != null) {
			navListAdapter = (NavListAdapter)mNavListView.getAdapter();
			// The stored index is used as a view id; if no row carries that id, nothing is
			// repainted.
			cell = mNavListView.findViewById(navListAdapter.getSelectedIndex());
			if (cell != null) {
				// Puts back the fixed light background that unselected rows use.
				cell.setBackgroundColor(Color.parseColor("#FAFAFA"));
			}
		}
    }
	
	public int getSelection() {
		// Unlike clearSelection, this does not check for a missing list, so it needs onCreateView
		// to have run.
		NavListAdapter navListAdapter = (NavListAdapter)mNavListView.getAdapter();
		return(navListAdapter.getSelectedIndex());
	}

	public void setSelection(int index) {
		NavListAdapter navListAdapter = (NavListAdapter)mNavListView.getAdapter();
		// This only records the index; it does not repaint any row.
		navListAdapter.setSelectedIndex(index);
	}

	protected void setSelectedViewBackground(View view) {
		if (view != null) {
			view.setBackgroundColor(Color.parseColor(Const.COLOR_SELECTION));
		}
    }

    /**********
     * LIST VIEW ADAPTER METHODS
     */

	public Object getListAdapter() {
		return(mNavListView.getAdapter());
	}

	public void notifyDataSetChanged() {
		BaseAdapter adapter;
		adapter = (BaseAdapter)getListAdapter();
		if (adapter != null) {
			// A null adapter is skipped, but any adapter that is set must be a BaseAdapter or the
			// cast above throws.
			adapter.notifyDataSetInvalidated();
		}
	}

	ViewPager.SimpleOnPageChangeListener mOnPageChange = new ViewPager.SimpleOnPageChangeListener () {
		@Override
		public void onPageSelected(int position) {
			int resource;
			if (1 == position) {
				resource = R.drawable.button_dots1;
			}
			else {
				resource = R.drawable.button_dots0;
			}
		}
	};



}
