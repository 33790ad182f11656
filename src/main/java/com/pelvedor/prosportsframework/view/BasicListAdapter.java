/*
 * Shows DataCache articles as list rows of title, relative timestamp and a WebView thumbnail
 * filled from an HTML template. Rows are recycled through a SelectorViewHolder kept in the view
 * tag. Taps on the title or thumbnail are forwarded to the enclosing AdapterView as item clicks by
 * listClickListener and touchListener. mIsMediaList, taken from the current feed type, chooses
 * between gallery styling and article styling. The update methods store a shallow copy of the
 * list, so later additions or removals in the source list do not reach the adapter until the next
 * update.
 */
package com.pelvedor.prosportsframework.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.pelvedor.prosportsframework.R;
import com.pelvedor.prosportsframework.activity.MainFragmentActivity;
import com.pelvedor.prosportsframework.utils.Const;
import com.pelvedor.prosportsframework.utils.DataCache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class BasicListAdapter extends BaseAdapter {

	protected MainFragmentActivity mActivity;

	/**
	 * The constructor keeps the caller's list itself, while both updateDataCache methods store a
	 * clone.
	 */
	ArrayList<DataCache> mDisplayDataCache;
	
	/**
	 * Dates that do not match this pattern fall back to the current time in getView.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy k:m:s zzzzz", Locale.US);

	
	boolean mIsMediaList;
	public BasicListAdapter(MainFragmentActivity activity, ArrayList<DataCache> dataCache) {

		mActivity = activity;

		mDisplayDataCache = dataCache;
		
		updateListType();
		
		
	}

	public void updateDataCache(ArrayList<DataCache> dataCache) {
		mDisplayDataCache = (ArrayList<DataCache>) dataCache.clone();
		
		updateListType();
	}
	
	public void updateDataCache() {
		mDisplayDataCache = (ArrayList<DataCache>) mActivity.getData().clone();
		
		updateListType();
	}
	
	@Override
	public int getCount() {
		// A null list counts as 0 rows.
		int retVal = 0;

		if (mDisplayDataCache != null)
			retVal = mDisplayDataCache.size();

		return retVal;

	}

	@Override
	public Object getItem(int position) {
		// Items are not looked up through getItem; the click listeners pass the row position
		// straight to the AdapterView.
		return null; // Does not matter
	}

	@Override
	public long getItemId(int position) {
		return 0; // Does not matter
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		WindowManager wm = (WindowManager) parent.getContext().getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    int width = size.x;
		
		DisplayMetrics metrics = parent.getContext().getResources().getDisplayMetrics();
		// Width in density-independent pixels: for example 1080 px at density 3.0 gives 360.0,
		// used for #WIDTH#, and half of it, 180.0, for DEF_WIDTH.
		float dpWidth = metrics.widthPixels / metrics.density;
		
		int totalCount = mDisplayDataCache.size();
		int middleCount = totalCount/2;
		
		// Every bind writes half the list size, rounded down, into the shared
		// Const.LIST_HALF_SIZE; for example 7 items give 3.
		Const.LIST_HALF_SIZE = middleCount;
		
		String htmlStr = null;
		final DataCache cacheData = mDisplayDataCache.get(position);
	
		// Built per bind with the current position; the title gets it on every bind, the thumbnail
		// only when its row is first inflated.
		View.OnClickListener listener = new listClickListener(position);
		
		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.article_list_row, null);

			SelectorViewHolder viewHolder = new SelectorViewHolder();
			viewHolder.mTitle = (TextView)convertView.findViewById(R.id.title);
			viewHolder.mDate = (RelativeTimeTextView)convertView.findViewById(R.id.timestamp);
			viewHolder.mThumbnail = (ProgressWebView)convertView.findViewById(R.id.photo);
			
			viewHolder.mThumbnail.setOnClickListener(listener);
			
			convertView.setTag(viewHolder);
		}
		SelectorViewHolder vh = (SelectorViewHolder)convertView.getTag();
		
		if (vh.mTitle != null) {
			vh.mTitle.setText(cacheData.mTitle);
			vh.mTitle.setOnClickListener(listener);
		}
		
		Date date = null;
		try {
			date = format.parse(cacheData.mDate);
		} catch (ParseException e) {
			// An unparseable date shows as "now" in the relative timestamp.
			date = new Date();
			e.printStackTrace();
		}
		
		if (vh.mDate != null)
			vh.mDate.setReferenceTime(date.getTime());

		// The WebView settings are reapplied on every bind, so a recycled row gets them whether or
		// not it was configured before.
		vh.mThumbnail.setBackgroundResource(Const.RESOURCE_ID_THUMB);
		vh.mThumbnail.setFadeIn(Const.IS_LARGE_SCREEN);
		vh.mThumbnail.getSettings().setAllowFileAccess(true);
		vh.mThumbnail.getSettings().setJavaScriptEnabled(true);
		vh.mThumbnail.getSettings().setDomStorageEnabled(true);
		vh.mThumbnail.setScrollContainer(false);
		vh.mThumbnail.setClickable(true);
		vh.mThumbnail.setFocusable(true);
		vh.mThumbnail.setFocusableInTouchMode(false);
		vh.mThumbnail.setBackgroundColor(Color.TRANSPARENT);
		
		// A new touchListener per bind keeps the thumbnail's tap position in step with the row's
		// current position.
		vh.mThumbnail.setOnTouchListener(new touchListener(position));
		
		String imgUrl = "";
		
		// When a thumbnail URL exists, both host branches build the same markup, and the page
		// always shows the HTML-encoded mImageUrl; mThumbnailUrl decides only which branch runs
		// and, below, whether to reload.
		if (cacheData.mThumbnailUrl.length() > 0) {
			
			if (cacheData.mThumbnailUrl.contains("newsportal.example")) {
				imgUrl = TextUtils.htmlEncode(cacheData.mImageUrl);
				htmlStr = Const.IMAGE_HTML.replace("#URL#", imgUrl);
				htmlStr = htmlStr.replace("#WIDTH#", String.valueOf(dpWidth));
			} else {
				imgUrl = TextUtils.htmlEncode(cacheData.mImageUrl);
				htmlStr = Const.IMAGE_HTML.replace("#URL#", imgUrl);
				htmlStr = htmlStr.replace("#WIDTH#", String.valueOf(dpWidth));
			}
				
			// DEF_WIDTH gets half of dpWidth, for example 180.0 when dpWidth is 360.0.
			htmlStr = htmlStr.replace("DEF_WIDTH", String.valueOf(dpWidth/2));
			
		} else if (cacheData.mImageUrl.length() > 0) {
			if (cacheData.mImageUrl.contains("newsportal.example")) {
				imgUrl = TextUtils.htmlEncode(cacheData.mImageUrl);
			} else {
				imgUrl = TextUtils.htmlEncode(cacheData.mImageUrl);
			}
				
			htmlStr = Const.IMAGE_HTML.replace("#URL#", imgUrl);
			htmlStr = htmlStr.replace("#WIDTH#", String.valueOf(dpWidth));
			
			htmlStr = htmlStr.replace("DEF_WIDTH", String.valueOf(dpWidth/2));
		}
		
		// htmlStr is null only when both URLs are empty; that case loads the bundled no-image
		// asset through the centered template at half width.
		if (htmlStr != null){
			vh.mThumbnail.setBackgroundResource(R.drawable.placeholder);
			vh.mThumbnail.setBackgroundColor(Color.parseColor("#222222"));
		} else {
			
			vh.mThumbnail.setBackgroundColor(Color.parseColor("#222222"));
			imgUrl = "file:///android_asset/no_image.png";
		
			htmlStr = Const.IMAGE_HTML_MIDDLE.replace("#URL#", imgUrl);
			htmlStr = htmlStr.replace("#WIDTH#", String.valueOf(dpWidth/2));
		}

		String currUrl = vh.mThumbnail.getUrl();
		// The page is rebuilt only when the WebView's URL differs from the row's thumbnail URL;
		// loading about:blank first clears the image a recycled row still shows.
		if (currUrl == null || !currUrl.equals(cacheData.mThumbnailUrl)) {
			vh.mThumbnail.loadUrl("about:blank");
			vh.mThumbnail.loadDataWithBaseURL(null, htmlStr, "text/html", "UTF-8", null);
		}
		
		
			// In gallery mode both parity branches apply the same dark color to the row and
			// thumbnail.
			if (mIsMediaList) {
				switch (position % 2) {
				case 0:
					convertView.setBackgroundColor(Color.parseColor("#222222"));
					vh.mThumbnail.setBackgroundColor(Color.parseColor("#222222"));
					
					if (htmlStr != null)
						htmlStr = htmlStr.replace("#COLOR#", "#222222");
					
					break;
	
				default:
					convertView.setBackgroundColor(Color.parseColor("#222222"));
					vh.mThumbnail.setBackgroundColor(Color.parseColor("#222222"));
					
					if (htmlStr != null)
						htmlStr = htmlStr.replace("#COLOR#", "#222222");
					
					break;
				}
			}
		else {
			
			// The parent may still be null for a freshly inflated row, in which case the
			// instanceof checks fail and no layout params are set.
			View viewParent = (View)convertView.getParent();
				
			// The first row gets its own title color and a fixed height of 225 px inside a
			// ListView; other rows wrap their content.
			if (position == 0) {
				Resources res = convertView.getContext().getResources();
				
				vh.mTitle.setTextColor(res.getColor(Const.RESOURCE_ID_FIRST_ARTICLE_ITEM_TEXT));
				
				if (viewParent instanceof ListView)
					convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 225));
					
			} else {
				convertView.setBackgroundResource(0);

				if (viewParent instanceof ListView)
					convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
					
			}
		}
		
		// Set last, so the row always ends with the selector background whatever branch ran above.
		convertView.setBackgroundResource(R.drawable.selector_item_bg);
		
		// The row id is its position, and the listeners pass it as the item id to
		// performItemClick.
		convertView.setId(position);
		return convertView;
	}
	
	void updateListType() {
		
		// With no current feed, the previous mIsMediaList value is kept.
		if (MainFragmentActivity.mFeed != null)
			mIsMediaList = (MainFragmentActivity.mFeed.getType() == Const.FeedType.PHOTO_GALLERIES);
	}

	public void updateListType(Const.FeedType feedType) {
		
		mIsMediaList = (feedType == Const.FeedType.PHOTO_GALLERIES);
	}
	
	/**
	 * Tells a tap from a scroll on the thumbnail. Any move beyond 10 px on either axis cancels the
	 * tap. On release, a mostly vertical offset over 10 px also cancels it; for example, down at
	 * (50,100) and up at (52,115) gives dx 2 and dy 15, so no click. ACTION_CANCEL is handled like
	 * ACTION_UP.
	 */
	class touchListener implements View.OnTouchListener { 	    	
    	private int position;
    	private float mDownX;
        private float mDownY;
        private final float SCROLL_THRESHOLD = 10;
        private boolean isOnClick;
        
    
	    public touchListener(int pos) {
	        this.position = pos;
	    }
	    
	    @Override
	    public boolean onTouch(View v, MotionEvent event) 
	    {
	    	switch(event.getAction() & MotionEvent.ACTION_MASK)
	        {
	            case MotionEvent.ACTION_DOWN:
	                mDownX = event.getX();
	                mDownY = event.getY();

	                isOnClick = true;
	                break;

	            case MotionEvent.ACTION_CANCEL:
	            case MotionEvent.ACTION_UP: 
	            	
	                float currentX = event.getX();
	                float currentY = event.getY();

	                // vertical movement beyond the threshold cancels the click
	                if (!(Math.abs(mDownX - currentX) > Math.abs(mDownY - currentY))) {
	                    if ((mDownY < currentY) && Math.abs(mDownY - currentY) > SCROLL_THRESHOLD) {
	                	
	                        isOnClick = false;
	                    }
	                    if ((mDownY > currentY) && Math.abs(mDownY - currentY) > SCROLL_THRESHOLD) {
	                    
	                        isOnClick = false;
	                    }
	                }
	                // User picks an element
	                if (isOnClick) {
		   	    	   	// Takes the touched view's grandparent as the row and the row's parent as
		   	    	   	// the AdapterView; a different nesting in the row layout would make these
		   	    	   	// casts fail.
		   	    	   	View child = (View)v.getParent().getParent();
		   	    	   	AdapterView parent = (AdapterView)child.getParent();
		   	    	   	
		   	    	   	child.setPressed(true);
		   	    	   	parent.performItemClick(child, child.getId(), position);
	                }
	                break;
	                
	            case MotionEvent.ACTION_MOVE: 
	            	if (isOnClick && (Math.abs(mDownX - event.getX()) > SCROLL_THRESHOLD || Math.abs(mDownY - event.getY()) > SCROLL_THRESHOLD)) {
                        isOnClick = false;
                    }
	            	break;

	            default:
	            	break;
	            }
	    	
	         
	    	// Returning true consumes every event, so the WebView never handles touches itself and
	    	// the tap logic above is its only click path.
	    	return true;
	    }
	}
	
	class listClickListener implements View.OnClickListener {
		
		 int position = 0;
		    public listClickListener(int pos) {
		        this.position  = pos;
		    }
		    @Override
		    public void onClick(View v) {
		    	// Here the clicked title's direct parent is taken as the row, one level less than
		    	// in touchListener.
		    	View child = (View)v.getParent();
		    	AdapterView parent = (AdapterView)child.getParent();
		    	
		    	child.setPressed(true);
		    	parent.performItemClick(child, child.getId(), position);
		    	
		    }
		}

	public class SelectorViewHolder {

		public TextView mTitle;
		public RelativeTimeTextView mDate;
		/**
		 * Private, yet the enclosing adapter reads it directly, as inner-class access allows.
		 */
		private ProgressWebView mThumbnail;
	}

}
