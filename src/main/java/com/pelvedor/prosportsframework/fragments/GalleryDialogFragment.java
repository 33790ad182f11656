package com.pelvedor.prosportsframework.fragments;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvedor.prosportsframework.R;
import com.pelvedor.prosportsframework.activity.MainFragmentActivity;
import com.pelvedor.prosportsframework.utils.Const;
import com.pelvedor.prosportsframework.utils.DataCache;
import com.pelvedor.prosportsframework.utils.FeedManager;
import com.pelvedor.prosportsframework.utils.TwitterMgr;
import com.pelvedor.prosportsframework.view.ViewBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Full-screen dialog that pages through photos, either from a gallery feed it loads itself or from
 * image and caption lists passed in the arguments. The argument "Value" picks the mode and must be
 * present.
 */
public class GalleryDialogFragment extends DialogFragment {

	//----------------------------------------------------------------------------------
	/*
	 * Private members
	 * 
	 * mCurrentPage     - current page of the pager being viewed on this fragment
	 * mNeedRefresh     - set if fragment needs to be refreshed with new data
	 * mViewPager       - viewpager class
	 * mFeed            - feed information async loader fills in as it runs
	 * mHandler         - handler
	 * twitterLoginUri  - uri to login on twitter
	 * mMediaScanner    - media gallery scanner connection
	 * mSelectedItem    - selected page when fragment first created/opened
	 * 
	 */
	int mCurrentPage;
	boolean mNeedRefresh;
	ViewPager mViewPager;
	/**
	 * Static, so the loaded gallery feed and the handler are shared by all instances and outlive
	 * any one of them.
	 */
	static Const.Feed mFeed;
	static BasicContentFragmentHandler mHandler;
	static Uri twitterLoginUri;
	MediaScannerConnection mMediaScanner;
	LayoutInflater mInflater;
	/**
	 * Page requested before the dialog was created; -1 means none. It is consumed once in onCreate
	 * and then reset.
	 */
	static int mSelectedItem = -1;
	

	//----------------------------------------------------------------------------------
	/*
	 * Method: onCreate()
	 * This method will only be called once when the retained Fragment is first created.
	 * 
	 * 
	 * Parameters:
	 *    in Bundle savedInstanceState - saved state of activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Mark the fragment as needing a refresh
		mNeedRefresh = true;
		// Restores the page saved by onSaveInstanceState; a fresh start opens on the page selected
		// before the dialog was created, or else on page 0.
		if(savedInstanceState != null)
			mCurrentPage = savedInstanceState.getInt("currentPage", 0);
		else if(mSelectedItem >= 0)
			mCurrentPage = mSelectedItem;
		mHandler = new BasicContentFragmentHandler(this);

		TwitterMgr.setContext(getActivity());
		TwitterMgr.setHandler(mHandler);
		// Only gallery mode starts a feed load; photo mode reads its lists from the arguments each
		// time.
		if(getArguments().getString("Value").equalsIgnoreCase("Gallery"))
			readGalleryFeed(mSelectedItem);

		// Reset here so a later dialog does not reuse an old selection.
		mSelectedItem = -1;
		// Set up the dialog style
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	}

	//----------------------------------------------------------------------------------
	/*
	 * Method: onSaveInstanceState()
	 * We have a reference the current page of the pager view we are on.  Save it off. 
	 * 
	 */
	public void onSaveInstanceState(Bundle savedInstanceState){
		savedInstanceState.putInt("currentPage", mCurrentPage);
	}

	//----------------------------------------------------------------------------------
	/*
	 * Method: getCurrentPage()
	 * Return the current page being viewed. 
	 * @return		Integer is the currently page being viewed
	 */
	public int getCurrentPage() {
		return mCurrentPage;
	}


	public void readGalleryFeed(int galleryIndex){
		Const.Feed photoGalleryFeed;
		Const.FeedXMLTagMap photoGalleryFeedTagMap;		
		//Get Data from argument
		Bundle args = getArguments();
		String galleryId = args.getString("id");
		// The gallery id is appended as is, so a missing "id" argument becomes the text "null" in
		// the query.
		String xmlParseDetails = Const.URL_GALLERY_XML+galleryId;

		photoGalleryFeedTagMap = new Const.FeedXMLTagMap("photo",
				null,
				null,
				null,
				null,
				null,
				null,
				"photo",
				null,
				null,
				null,
				null,
				null,
				"caption",
				null);

		// Feed properties Tag and detail page Tag
		photoGalleryFeed = new Const.Feed(Const.FeedType.PHOTO_GALLERY, photoGalleryFeedTagMap);
		// The feed starts as having no data; the parser posts MESSAGE_PARSE_COMPLETE to mHandler
		// when it finishes.
		photoGalleryFeed.setFeedStatus(FeedManager.FeedStatus.FEED_STATUS_NODATA);

		mFeed = photoGalleryFeed;		
		mFeed.setUrl(xmlParseDetails);
		mFeed.initData();
		FeedManager.parseFeed(getActivity(), mHandler, photoGalleryFeed);

	}

	public Handler getHandler() {
		return mHandler;
	}

	//----------------------------------------------------------------------------------
	/*
	 * Method: onCreateView()
	 * Need to override to create the pager view. 
	 * 
	 * Parameters:
	 *    in LayoutInflater inflater - layout inflater
	 *    in ViewGroup container - container view
	 *    in Bundle savedInstanceState - saved state
	 *    
	 * Returns:  View - newly created view to display
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Set the dimensions for the builder
		DisplayMetrics metrics = inflater.getContext().getResources().getDisplayMetrics();
		// Screen size in dp. For example, 1080 px at density 3.0 gives 360 dp.
		float dpWidth  = metrics.widthPixels / metrics.density;
		float dpHeight = metrics.heightPixels / metrics.density;	    
		ViewBuilder.setViewDimensions(dpWidth, dpHeight, 60.0f);		    


		mInflater = inflater;
		View view = inflater.inflate(R.layout.content_fragment, container, false);

		// Setup the view pager, adapter, page change listener
		mViewPager = (ViewPager)view.findViewById(R.id.view_pager);
		mViewPager.setAdapter(new ContentAdapter(getActivity()));
		mViewPager.setOnPageChangeListener(new ContentPageChangeListener());
		
		Button backButton = (Button)view.findViewById(R.id.back_button);
		if(backButton != null) {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().finish();    	
				}
			});
		}

		// We were restored?  then set to current page.  May have to wait until the feed
		// loads.
		if(mCurrentPage > 0) {
			PagerAdapter adapter = mViewPager.getAdapter();
			// A restored page may be past the number of items loaded so far, so the UI thread
			// pauses 1.5 s once before selecting it.
			if(adapter == null || adapter.getCount() < mCurrentPage) {
				try {Thread.sleep(1500);} catch (InterruptedException e) {e.printStackTrace();}
			}
		}
		// The page is set even if the feed is still short; ViewPager clamps it to the current
		// count.
		mViewPager.setCurrentItem(mCurrentPage);

		return view;
	}


	//----------------------------------------------------------------------------------
	/*
	 * Method: onResume()
	 * Need to override to update menu bar. 
	 * 
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Update the current page
		if(mViewPager!=null){
		mViewPager.setCurrentItem(mCurrentPage);
		}
		MainFragmentActivity activity = (MainFragmentActivity)getActivity();
		activity.setupMenuBar(Const.ContentType.CONTENTTYPE_FEED);
	}

	//----------------------------------------------------------------------------------
	/*
	 * Method: onDestroy()
	 * This method is called by the system when the activity is finishing. 
	 * 
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	//----------------------------------------------------------------------------------
	/*
	 * Method: buildView()
	 * Builds the photo view for the given index, either from the gallery feed or from
	 * the image and caption lists passed in the arguments.
	 * 
	 * Parameters:
	 *    in int index - index into the content array
	 *  
	 * Returns:  View - view to display 
	 */
	View buildView(int index) {
		View view;
		FragmentActivity activity = getActivity();

		if(mInflater == null)
			mInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Bundle args = getArguments();
		//Gallery Fragment or photo Fragment require different feed
		if(args.getString("Value").equalsIgnoreCase("Gallery"))
		{		
			ArrayList<DataCache> data = mFeed.getData();
			view = ViewBuilder.buildPhotoView(activity, data, mHandler, mInflater, index);
		}
		else
		{
			ArrayList<String> imagesList = args.getStringArrayList("keyword");
			ArrayList<String> captionList = args.getStringArrayList("caption");
			view = ViewBuilder.buildPhotoView(activity, imagesList, captionList, mHandler, mInflater, index);
		}		
		// Finish setting up the gallery item view
		ViewBuilder.finishGalleryItemView(view, mViewPager);

		return view;
	}

	//----------------------------------------------------------------------------------
	/*
	 * Method: notifyDataSetChanged()
	 * 
	 * Called externally such as when we have received new data from the loader.
	 * Basically this data set has changed.
	 * 
	 */
	public void notifyDataSetChanged() {

		// A parse can finish before the view is created; in that case nothing needs refreshing
		// yet. The pager then goes to the current page, which it could not reach while empty.
		if(mViewPager != null) {
			mViewPager.getAdapter().notifyDataSetChanged();
			mViewPager.setCurrentItem(mCurrentPage);
		}
	}


	/*
	 * Method: setCurrentPage()
	 * This method is used by resume to set the pager to highlight the item user
	 * selected.
	 * 
	 * Parameters:
	 *    in int page - page to proceed with
	 *  
	 */
	public void setCurrentPage(int page)
	{			
		// Stored in the static field as well, so a dialog created later opens on this page.
		mSelectedItem = page;
		if(mViewPager != null)
			mViewPager.setCurrentItem(page);
	}

	public void setCurrentPage(int page, boolean animate)
	{			
		mSelectedItem = page;
		if(mViewPager != null)
			mViewPager.setCurrentItem(page, animate);
	}


	//----------------------------------------------------------------------------------
	/*
	 * Class: BasicContentFragmentHandler()
	 * MessageHandler for the messages handled by GalleryDialogFragment
	 * 
	 * Possible Messages handled:
	 *    MESSAGE_TWITTER_POST
	 *    MESSAGE_PARSE_COMPLETE
	 *    MESSAGE_TOGGLE_CAPTION
	 *    MESSAGE_SCAN_PHOTO
	 */
	static class BasicContentFragmentHandler extends Handler {
		/**
		 * A weak reference, so queued messages do not keep a destroyed fragment alive; messages
		 * that arrive after it is collected are dropped.
		 */
		WeakReference<GalleryDialogFragment> mFragment;

		public BasicContentFragmentHandler(GalleryDialogFragment fragment) {
			mFragment = new WeakReference<GalleryDialogFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			GalleryDialogFragment fragment = mFragment.get();
			if(fragment != null) {
				switch(Const.Msg.int2Enum(msg.what))   {
				case MESSAGE_TWITTER_POST:
					if(msg.obj instanceof String)
						Toast.makeText(fragment.getActivity(), (String)msg.obj, Toast.LENGTH_LONG).show();
					break;

				case MESSAGE_PARSE_COMPLETE:
					// if it is a photo gallery notify data set changed
					if(msg.obj != null && (msg.obj instanceof Const.Feed)) {
						Const.Feed feed = (Const.Feed)msg.obj;
						// Only photo gallery feeds refresh the pager; other feeds on the same
						// handler are ignored.
						if(feed.getType() == Const.FeedType.PHOTO_GALLERY)    
							fragment.notifyDataSetChanged();
					}
					break;

				case MESSAGE_TOGGLE_CAPTION:
					// Show or hide the caption of the current page
					View pageView = fragment.mViewPager.findViewById(fragment.mCurrentPage);
					
					if(pageView != null) {
						TextView caption = (TextView)pageView.findViewById(R.id.photo_caption);
						if(caption != null) {
							if(caption.getVisibility() == View.VISIBLE)
								caption.setVisibility(View.INVISIBLE);
							else
								caption.setVisibility(View.VISIBLE);
						}
					}
					break;

				case MESSAGE_SCAN_PHOTO:
					// Scan the photo to the gallery
					if(msg.obj instanceof String) {
						if(fragment.mMediaScanner != null) {
							// Scans only while connected; a request that arrives earlier is
							// dropped.
							if(fragment.mMediaScanner.isConnected()) {
								fragment.mMediaScanner.scanFile((String)msg.obj, "image/jpeg");
							}
						}
					}
					break;
				}
			}
		}
	}

	//----------------------------------------------------------------------------------
	/*
	 * Class: ContentAdapter()
	 * Adapter class used by the view pager
	 * 
	 */
	private class ContentAdapter extends PagerAdapter {

		public ContentAdapter(Context context) {
		}

		// The size the pager was last told of: a parse adds photos on its own thread before it reports.
		int mCount = -1;

		@Override
		public void notifyDataSetChanged() {
			mCount = -1;
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			if (mCount >= 0)
				return mCount;
			int count=0;
			Bundle args = getArguments();
			//Gallery Fragment or photo Fragment require different number of photos in the list
			if(args.getString("Value").equalsIgnoreCase("Gallery"))
				count = GalleryDialogFragment.mFeed.getData().size();
			else
			{
				ArrayList<String> imagesList = args.getStringArrayList("keyword");
				count = imagesList.size();
			}
			return mCount = count;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			View view = buildView(position);
			((ViewPager) collection).addView(view, 0);
			return view;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			// Only these three layout types are removed; a page built with any other root type
			// stays attached.
			if(view instanceof FrameLayout) {
				((ViewPager) collection).removeView((FrameLayout) view);
			}
			else if(view instanceof RelativeLayout) {
				((ViewPager) collection).removeView((RelativeLayout) view);
			}
			else if(view instanceof LinearLayout) {
				((ViewPager) collection).removeView((LinearLayout) view);
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			boolean retVal = false;
			if(object instanceof FrameLayout) {
				retVal = (view == (FrameLayout) object);
			}
			else if(object instanceof RelativeLayout) {
				retVal = (view == (RelativeLayout) object);
			}
			else if(object instanceof LinearLayout) {
				retVal = (view == (LinearLayout) object);
			}

			return retVal;
		}

		@Override public void finishUpdate(View view) {}
		@Override public void restoreState(Parcelable p, ClassLoader c) {}
		@Override public Parcelable saveState() { return null; };
		@Override public void startUpdate(View view) {}
		@Override public int getItemPosition(Object object) {
			// Every page counts as changed, so notifyDataSetChanged rebuilds all pages, which lets
			// them pick up newly parsed items.
			return POSITION_NONE;
		};
	}

	//----------------------------------------------------------------------------------
	/*
	 * Class: ContentPageChangeListener()
	 * Page change listener class.  This will track the page load of the selected page.
	 * 
	 */
	class ContentPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			mCurrentPage = position;
			String contentType;

			// Tracking reads the activity's feed, not this dialog's gallery feed.
			Const.Feed feed = MainFragmentActivity.mFeed;
			FeedManager.FeedStatus status = feed.getFeedStatus();
			if(status == FeedManager.FeedStatus.FEED_STATUS_PARSING)
				notifyDataSetChanged();

			// Get the type
			contentType = feed.getTag();

			// Get the link of the current item
			ArrayList<DataCache> data = feed.getData(); 
			// Guards against a feed that is still shorter than the selected page.
			if(data.size() > mCurrentPage) {
				Uri uri = Uri.parse(data.get(mCurrentPage).mLink);
				String tag = uri.getLastPathSegment();
				// For example, a link ending in "/abc" is tracked as "pageload:abc".
				tag = "pageload:" + tag;

				// Track the page load
				Const.track(getActivity().getApplication(), tag, contentType);
			}
		}
	}



	//----------------------------------------------------------------------------------
	/*
	 * Class: PhotoScannerClient()
	 * Scan the photo we downlaoded to the media gallery so users can see it right
	 * away. Otherwise it does not show up immediately.
	 * 
	 */
	class PhotoScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {
		String mFileToScan;
		Handler mHandler;

		public PhotoScannerClient(String fileToScan, Handler handler) {
			mFileToScan = fileToScan;
			mHandler = handler;
		}

		// ----------------------------------------------------------------------------------
		/*
		 * Method: onMediaScannerConnected()
		 * Send us a message letting us know we are connected 
		 */
		@Override
		public void onMediaScannerConnected() {
			// send the message 
			Message msg = Message.obtain(mHandler, Const.Msg.MESSAGE_SCAN_PHOTO.ordinal(), 0, 0, mFileToScan);
			// Only passes the file to the handler, which does the scan on its own thread.
			mHandler.sendMessage(msg);
		}

		// ----------------------------------------------------------------------------------
		/*
		 * Method: onScanCompleted()
		 * Nothing to do here
		 */
		@Override
		public void onScanCompleted(String path, Uri uri) { }
	}
}
