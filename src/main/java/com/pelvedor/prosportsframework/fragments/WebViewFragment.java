/*
 * Shows a ProgressWebView loaded from the "url" or "html" argument, with JavaScript enabled and a
 * ProSportsJSI object bound for page scripts. On each resume it resets the host's menu bar and
 * hamburger icon, then picks the bar title from substrings of the URL; two of the URL matches also
 * turn on zoom controls, enlarge the text and add side margins. The public methods let the host
 * reload, switch the URL, load HTML or change the override flag later. They act only once the view
 * exists.
 */
package com.pelvedor.prosportsframework.fragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvedor.prosportsframework.R;
import com.pelvedor.prosportsframework.activity.MainFragmentActivity;
import com.pelvedor.prosportsframework.view.ProgressWebView;

public class WebViewFragment extends Fragment {
	
	boolean mShouldOverrideUrlLoading;
	boolean mScrollable;

	String mHtml;
	String mUrl;
	private ProgressWebView mWebView;
	float webViewMargin;

	private DisplayMetrics displayMetrics;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// dismiss commits a fragment transaction, which throws IllegalStateException once the
		// state is saved; the exception is swallowed so creation goes on.
		DialogFragment newFragment = (DialogFragment) getFragmentManager().findFragmentByTag("spinner_dialog");
		if(newFragment != null) {
			try {
				newFragment.dismiss();
			}
			catch (IllegalStateException e)
			{
				// ignore
			}
		}

		displayMetrics = getActivity().getResources().getDisplayMetrics();
		webViewMargin = getResources().getDimension(R.dimen.webViewMargin);

		// Arguments are required; without them the reads below throw.
		Bundle args = getArguments();
		mHtml = args.getString("html");
		mUrl = args.getString("url");
		mShouldOverrideUrlLoading = args.getBoolean("shouldOverrideUrlLoading", false);
		mScrollable = args.getBoolean("scrollable", true);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.webview_fragment, container, false);
		mWebView = (ProgressWebView)view.findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setBackgroundColor(Color.parseColor("#191919"));
		mWebView.shouldOverrideUrlLoading(mShouldOverrideUrlLoading);
		mWebView.addJavascriptInterface(new ProSportsJSI((MainFragmentActivity)getActivity()), "ProSportsJSI");
		
		// A URL wins over HTML; with neither, the view stays blank.
		if(mUrl != null)
			mWebView.loadUrl(mUrl);
		else if(mHtml != null)
			mWebView.loadDataWithBaseURL(null, mHtml, "text/html", "UTF-8", null);

		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		((MainFragmentActivity)getActivity()).setupMenuBar(null);
		String urlLC = null;
		if(mUrl!=null)
			urlLC = mUrl.toLowerCase();
		// Relies on the fragment's view sitting exactly four levels below the view that holds
		// bar_title and left_arrow.
		View parent = (View) getView().getParent().getParent().getParent().getParent();		
		//Change title of WebView here
		TextView bar_title = (TextView) parent.findViewById(R.id.bar_title);
		ImageView hamburger = (ImageView) parent.findViewById(R.id.left_arrow);
		Drawable myDrawable = getResources().getDrawable(R.drawable.ic_menu_white_24dp);
		hamburger.setImageDrawable(myDrawable);
		
		ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) mWebView.getLayoutParams();

		// Pages loaded from html have no url to pick a title from
		if(mUrl == null)
			return;

			// The first match wins and the matching is case-sensitive, except for the two
			// spellings of stats; a URL containing both "scores" and "schedule" gets the scores
			// title, and a URL with no match keeps the current title.
			if(mUrl.contains("stats") || mUrl.contains("Stats")) {
				bar_title.setText(getResources().getString(R.string.title_stats));
			} else if(mUrl.contains("scores")) {
				bar_title.setText(getResources().getString(R.string.title_scores));
			} else if(mUrl.contains("schedule")) {
				bar_title.setText(getResources().getString(R.string.title_schedule));
			} else if(mUrl.contains("standings")) {
				bar_title.setText(getResources().getString(R.string.title_standings));
			} else if(mUrl.contains("roster")) {
				bar_title.setText(getResources().getString(R.string.title_roster));
			} else if(mUrl.contains("118")) {
				bar_title.setText(getResources().getString(R.string.title_about));
				mWebView.getSettings().setBuiltInZoomControls(true);
				mWebView.getSettings().setBuiltInZoomControls(true);
				mWebView.getSettings().setTextZoom(150);
				// The dimension is in pixels and the cast truncates it to an int.
				p.leftMargin = (int) webViewMargin;
				p.rightMargin = (int) webViewMargin;
				mWebView.setLayoutParams(p);
			} else if(mUrl.contains("5849")) {
				bar_title.setText(getResources().getString(R.string.title_privacy));
				mWebView.getSettings().setBuiltInZoomControls(true);
				mWebView.getSettings().setBuiltInZoomControls(true);
				mWebView.getSettings().setTextZoom(150);
				p.leftMargin = (int) webViewMargin;
				p.rightMargin = (int) webViewMargin;
				mWebView.setLayoutParams(p);
			} 

	}

	/**
	 * Reloads whatever the WebView shows now, including loaded HTML, whereas reload() loads mUrl
	 * again.
	 */
	public void refresh() {
		if(mWebView != null)
			mWebView.reload();
	}

	public void shouldOverrideUrlLoading(boolean val) {
		mShouldOverrideUrlLoading = val;
		View view = getView();
		if(view != null) {
			ProgressWebView wv = (ProgressWebView)view.findViewById(R.id.webview);
			if(wv != null) {
				wv.shouldOverrideUrlLoading(mShouldOverrideUrlLoading);
			}
		}
	}
	
	public String getUrl() {
		return mUrl;
	}

	public void loadUrl(String url) {
		// The URL is stored even without a view, so getUrl and the next onResume's title choice
		// use it.
		mUrl = url;
		reload();
	}

	public void loadHtml(String html) {
		View view = getView();
		if(view != null) {
			WebView wv = (WebView)view.findViewById(R.id.webview);
			if(wv != null) {
				// mUrl is left unchanged, so onResume still titles by the old URL and reload()
				// replaces this HTML with it.
				wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			}
		}
	}
	
	public void reload() {
		View view = getView();
		if(view != null) {
			WebView wv = (WebView)view.findViewById(R.id.webview);
			if(wv != null) {
				wv.loadUrl(mUrl);
			}
		}			
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.gc();
	}	
	
	
	public static class ProSportsJSI {
		MainFragmentActivity mActivity;
		ProSportsJSI(MainFragmentActivity activity) {
			mActivity = activity;
		}
	}
}
