/*
 * Shows feed content as swipeable pages in a ViewPager, building one page per item for articles,
 * bookmarks or photo gallery photos. onCreate reads the arguments to pick the starting item and to
 * decide whether a refresh is needed, takes the activity's data list and creates a handler that
 * TwitterMgr and FeedManager post results to. For a gallery, readGalleryFeed points the
 * PHOTO_GALLERY feed at the chosen gallery's link and parses it, and the handler's parse-complete
 * message calls notifyDataSetChanged. That call repoints mDataCache and makes ContentAdapter
 * recount and rebuild its pages through buildView. mSelectedItem and mHandler are static, so every
 * instance shares them and the most recently created fragment owns the handler.
 */
package com.pelvedor.prosportsframework.fragments;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvedor.prosportsframework.R;
import com.pelvedor.prosportsframework.activity.MainFragmentActivity;
import com.pelvedor.prosportsframework.utils.BookMark;
import com.pelvedor.prosportsframework.utils.Const;
import com.pelvedor.prosportsframework.utils.DataCache;
import com.pelvedor.prosportsframework.utils.FeedManager;
import com.pelvedor.prosportsframework.utils.StoreData;
import com.pelvedor.prosportsframework.utils.TwitterMgr;
import com.pelvedor.prosportsframework.view.ViewBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BasicContentFragment extends Fragment {

    private final int VIEW_MARGINS = 40;

    public static String pubKey1 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhJOZ1Sc";

    /**
     * Shared across instances. Starting at -1 means the first onCreate sees any selected index,
     * such as 0, as a change and requests a refresh.
     */
    static int mSelectedItem=-1;
    int mCurrentPage;
    /**
     * Replaced on each onCreate. It holds the fragment only weakly, so once that fragment is
     * collected its messages are dropped.
     */
    static BasicContentFragmentHandler mHandler;
    LayoutInflater mInflater;
    ViewPager mViewPager;
    public static StoreData data;
    static Uri twitterLoginUri;

    /**
     * When set, non-gallery, non-bookmark pages show this single article instead of the shared
     * feed's item at the page index.
     */
    Const.Feed passedInFeed = null;
    boolean mIsPhotoGallery;
    boolean mFontSizeChanged;
    boolean mNeedRefresh;
    ArrayList<DataCache> mDataCache;
    /**
     * Boxed flag that buildView passes negated to buildArticleView.
     */
    Boolean hideOutbrain = false;
    MediaScannerConnection mMediaScanner;

    /**
     * A refresh is needed when the selected index differs from the shared last selection, or when
     * forceRefresh is set. For example, if the previous selection was 3, selected is 3 and
     * forceRefresh is false, no refresh happens and the gallery feed is not read again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	mNeedRefresh = false;
        Bundle args = getArguments();
        int selected = args.getInt("selected", 0);
        mIsPhotoGallery = args.getBoolean("isPhotoGallery", false);
        hideOutbrain = args.getBoolean("hideOutbrain");
        if (mSelectedItem != selected) {
        	mSelectedItem = selected;
        	mNeedRefresh = true;
        }
        boolean forceRefresh = args.getBoolean("forceRefresh", false);
        if(forceRefresh) {
        	mNeedRefresh = true;
        }
        // After recreation the page comes from saved state; on a fresh start it begins at the
        // selected item.
        if (savedInstanceState != null) {
            mCurrentPage = savedInstanceState.getInt("currentPage", 0);
        } else {
            mCurrentPage = mSelectedItem;
        }
        // The cast requires the host to be a MainFragmentActivity; any other activity throws
        // ClassCastException here.
        mDataCache = ((MainFragmentActivity)getActivity()).getData();
        mHandler = new BasicContentFragmentHandler(this);
        // Twitter post results come back to this handler as MESSAGE_TWITTER_POST and are shown as
        // a toast.
        TwitterMgr.setContext(this.getActivity());
        TwitterMgr.setHandler(mHandler);

        if (mIsPhotoGallery) {
        	if(mNeedRefresh) {
        		readGalleryFeed(mSelectedItem);
        		// Reset to -1 after reading, so the next gallery onCreate counts even the same
        		// index as a change and reloads.
        		mSelectedItem=-1;
        	}
        }
    }
    
    public void setPassedFeedItem(Const.Feed inFeed) {
    	passedInFeed = inFeed;
    }

    public int getCurrentPage(){
    	return mCurrentPage;
    }
    
    /**
     * Jumps to the first page when the main feed is a galleries list. If a refresh is pending, it
     * also empties the PHOTO_GALLERY list so the previous gallery's photos are not shown while the
     * new one parses. It always finishes with notifyDataSetChanged so the adapter recounts.
     */
    public void reset() {
    	if (mViewPager != null && MainFragmentActivity.mFeed.getType() == Const.FeedType.PHOTO_GALLERIES) {
    		mViewPager.setCurrentItem(0);
    	}
    	if (MainFragmentActivity.mFeed.getType() == Const.FeedType.PHOTO_GALLERIES && mNeedRefresh) {
    		if (mViewPager != null) {
    			mViewPager.setCurrentItem(0);
    		}
          ArrayList<DataCache> data = Const.CONTENT_LIST.getData(Const.FeedType.PHOTO_GALLERY);
            if (data != null && data.size() > 0) {
                data.clear();
            }
        }
        notifyDataSetChanged();
    }

    public void readGalleryFeed(int galleryIndex) {
    	// mNeedRefresh is true only for the reset call, which makes reset clear the old gallery
    	// data, and is then turned off again.
    	mNeedRefresh = true;
    	reset();
        mNeedRefresh = false;

        // Data of the main list that launched us.  It should be
        // a photo gallery list
        ArrayList<DataCache> dataCache = MainFragmentActivity.mFeed.getData();
        // If galleryIndex is not below the main list's size, nothing is parsed, but
        // mIsPhotoGallery is still set to true.
        if (dataCache.size() > galleryIndex) {
	        String feedUrl = (Const.CONTENT_LIST.getData(Const.FeedType.PHOTO_GALLERIES).get(galleryIndex)).mLink;
	        Const.Feed feed = Const.CONTENT_LIST.getFeed(Const.FeedType.PHOTO_GALLERY);
	        feed.setUrl(feedUrl);
	        // Parsing reports to mHandler, so completion arrives as MESSAGE_PARSE_COMPLETE and
	        // refreshes the pages.
	        FeedManager.parseFeed(getActivity(), mHandler, feed);
        }
        mIsPhotoGallery = true;
    }

    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WindowManager wm = (WindowManager)container.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        android.graphics.Point point = new Point();
        display.getSize(point);
        android.util.DisplayMetrics metrics = container.getContext().getResources().getDisplayMetrics();
        // Screen size in dp is pixels divided by density; for example, 1080 px at density 3.0
        // gives 360 dp.
        float widthInDp = ((float)metrics.widthPixels / metrics.density);
        float heightInDp = ((float)metrics.heightPixels / metrics.density);
        ViewBuilder.setViewDimensions(widthInDp, heightInDp, 60.0f);
        mInflater = inflater;
        View v = inflater.inflate(R.layout.content_fragment, container, false);

        mViewPager = (ViewPager)v.findViewById(R.id.view_pager);
        // The adapter takes its page count from mDataCache when it is constructed and keeps that
        // count until its notifyDataSetChanged runs.
        mViewPager.setAdapter(new ContentAdapter(getActivity()));
        mViewPager.setOnPageChangeListener(new ContentPageChangeListener());

        Button button = (Button)v.findViewById(R.id.back_button);
        // The layout may lack a back button; when one is present, it finishes the whole activity.
        if(button != null){
	        button.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					getActivity().finish();
					
				}
			});
        }

        if (mIsPhotoGallery == true) {
        	if (mSelectedItem > 0 && mViewPager == null) {
            	PagerAdapter adapter = mViewPager.getAdapter();
            	if (adapter == null || adapter.getCount() < mSelectedItem) {
            		try {
					    Thread.sleep(1500);
				    } catch (InterruptedException e) {
					    e.printStackTrace();
				    }
            	}
        	}
        	// After a refresh, onCreate left mSelectedItem at -1, which ViewPager clamps to the
        	// first page, just as it clamps an index past the end to the last page.
        	mViewPager.setCurrentItem(mSelectedItem);
        }

        return v;
    }

    @Override
    public void onPause() {    	
    	super.onPause();
    	new Thread(new Runnable(){
    	    public void run(){
    	    	for(int i=0;i<mDataCache.size();i++)
    	    	  if(mDataCache.get(i).mImage!=null) mDataCache.get(i).mImage.recycle();
    	    	System.gc();
    	    }
    	});
    }

    /**
     * Returns to mCurrentPage, which the page listener keeps up to date, then switches the
     * activity's menu bar to feed mode and clears its heading.
     */
    @Override 
    public void onResume() {
    	super.onResume();
    	if (mViewPager != null) {
    		mViewPager.setCurrentItem(mCurrentPage);
    	}
        MainFragmentActivity activity = (MainFragmentActivity)getActivity();
        activity.setupMenuBar(Const.ContentType.CONTENTTYPE_FEED);
        activity.setupHeading(null);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        System.gc();
    }
    
    /**
     * Picks the page builder from the shared feed. For galleries, the handler comes from whichever
     * fragment holds the tag "content", or else "list"; it is null if neither is a
     * BasicContentFragment. Bookmarks are read from storage again for every page. Otherwise, a
     * passed-in feed always shows its item 0.
     */
    View buildView(int index) {

        FragmentActivity ctx = getActivity();
        // mInflater is normally set in onCreateView; this falls back to the system inflater if a
        // page is built before that.
        if (mInflater == null) {
            mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
    	View view = null;

        Const.FeedType feedType = MainFragmentActivity.mFeed.getType();
        Const.ViewType viewType = MainFragmentActivity.mFeed.getViewType();
        
        if (feedType == Const.FeedType.PHOTO_GALLERIES) {
        	Fragment fragment = getFragmentManager().findFragmentByTag("content");
        	if (fragment == null) {
        		fragment = getFragmentManager().findFragmentByTag("list");
        	}
	        Handler handler=null;
        	if (fragment != null && fragment instanceof BasicContentFragment) {
		        handler = ((BasicContentFragment)fragment).getHandler();
        	}                
	        view = ViewBuilder.build(ctx, handler, mInflater, MainFragmentActivity.mFeed, index);
	        ViewBuilder.finishGalleryItemView(view, mViewPager);
	        view.setId(index); // position to index mapping

        } else if (viewType == Const.ViewType.BOOKMARK) {
	        StoreData bkStore = new StoreData(getActivity());
	        ArrayList<BookMark> bkMarkData;

	    	bkMarkData = bkStore.getData();
	        view = ViewBuilder.build(ctx, mHandler, mInflater, bkMarkData, index);
        } else {
            if (passedInFeed != null) {
                view = ViewBuilder.buildArticleView(ctx, mHandler, mInflater, passedInFeed, 0, !hideOutbrain);
            }
            else {
            	view = ViewBuilder.build(ctx, mHandler, mInflater, MainFragmentActivity.mFeed, index);
            }
        }
	    return view;
    }

    /**
     * Gallery mode reads the PHOTO_GALLERY list; otherwise it uses the activity's list, keeping
     * the old one if the fragment is detached. The adapter then recounts, and because
     * getItemPosition returns POSITION_NONE, every live page is rebuilt.
     */
    public void notifyDataSetChanged() {
        if (mIsPhotoGallery == true) {
        	mDataCache = Const.CONTENT_LIST.getData(Const.FeedType.PHOTO_GALLERY);
        } else {
        	MainFragmentActivity activity = ((MainFragmentActivity)getActivity());
        	if (activity != null) {
        		mDataCache = activity.getData();
        	}
        }        
        if (mViewPager != null) {
        	mViewPager.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Requires onCreateView to have run, since it reads mViewPager directly.
     */
    public int getCurrentItem() {
    	return mViewPager.getCurrentItem();
    }
    
    /**
     * Counts mDataCache, not the adapter's count, so the two can differ while a parse is still
     * adding items.
     */
    public int numPages() {
    	return (mDataCache != null ? mDataCache.size() : 0);
    }

    /**
     * Stores n in the shared mSelectedItem even when no pager exists yet. The pager moves only
     * once its view has been built. The overload below differs only in passing the smooth flag.
     */
    public void setCurrentPage(int n) {
        mSelectedItem = n;
        if (mViewPager != null) {
            mViewPager.setCurrentItem(n);
        }
    }

    public void setCurrentPage(int n, boolean smooth) {
        mSelectedItem = n;
        if (mViewPager != null) {
            mViewPager.setCurrentItem(n, smooth);
        }
    }

    /**
     * Dispatches on Const.Msg converted from msg.what. PhotoScannerClient sends ordinal() as what,
     * which is the value int2Enum receives here.
     */
    static class BasicContentFragmentHandler extends Handler {
        WeakReference<BasicContentFragment> mFragment;
        public BasicContentFragmentHandler(BasicContentFragment fragment) {
            mFragment = new WeakReference<BasicContentFragment>(fragment);
        }

        @Override 
        public void handleMessage(Message msg) {
            BasicContentFragment fragment = mFragment.get();
            if (fragment != null) {
                Const.Msg type = Const.Msg.int2Enum(msg.what);

                switch(type) {
                case MESSAGE_TWITTER_POST:
                    if (msg.obj instanceof String) {
                    	Toast.makeText(fragment.getActivity(), (String)msg.obj, Toast.LENGTH_LONG).show();
                    }
                    break;

                case MESSAGE_PARSE_COMPLETE:
                    if (msg.obj != null && msg.obj instanceof Const.Feed) {
                        Const.Feed feed = (Const.Feed)msg.obj;
                        // Only PHOTO_GALLERY parses refresh the pages; completions for other feed
                        // types are ignored.
                        if (feed.getType() == Const.FeedType.PHOTO_GALLERY) {
                            fragment.notifyDataSetChanged();
                        }
                    }
                    break;

                case MESSAGE_SCAN_PHOTO:
                    // The path is scanned only when mMediaScanner is set and connected; otherwise
                    // it is dropped.
                    if (msg.obj instanceof String && fragment.mMediaScanner != null && fragment.mMediaScanner.isConnected()) {
                        fragment.mMediaScanner.scanFile((String)msg.obj, "image/jpeg");
                    }
                    break;

                case MESSAGE_TOGGLE_CAPTION:
                	{
                		// Gallery pages get their index as view id in buildView, so mCurrentPage
                		// used as an id finds the current page. Pages of other types are not given
                		// ids this way, so v may be null.
                		View v = fragment.mViewPager.findViewById(fragment.mCurrentPage);
                		if (v != null) {
                    		TextView caption = (TextView)v.findViewById(R.id.photo_caption);
                    		if (caption != null) {
                    			if (caption.getVisibility() == TextView.VISIBLE) {
                    				caption.setVisibility(TextView.INVISIBLE);
                    			} else {
                    				caption.setVisibility(TextView.VISIBLE);
                    			}
                    		}
                		}
                	}
                	break;
                case MESSAGE_GOTO_NEXT_ARTICLE:
            		int currItem = fragment.getCurrentItem();
            		int totalPages = fragment.numPages();
            		// For example, with 5 pages, currItem 3 moves to 4, while currItem 4 stays
            		// because it is the last page.
            		if(currItem < totalPages -1)
            			fragment.setCurrentPage(currItem+1);
            		break;
                case MESSAGE_GOTO_PREV_ARTICLE:
                	currItem = fragment.getCurrentItem();
            		totalPages = fragment.numPages();
            		if(currItem > 0) fragment.setCurrentPage(currItem-1);
                	break;
                case MESSAGE_FONT_SIZE_CHANGED:
                    // This only marks the change; the page listener rebuilds the pages on the next
                    // page selection.
                    fragment.mFontSizeChanged = true;
                    break;
                    
                default:
                	break;
                }
            }
        }
    }

    /**
     * Records the selected page and refreshes the adapter while the main feed is still parsing so
     * new items appear. It logs a "pageload:" event named after the last path segment of the
     * item's link, so a link ending in /scores gives "pageload:scores", tagged with the feed's
     * tag. It also bumps the activity's use counter.
     */
    class ContentPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        @Override public void onPageSelected(int position) {
            mCurrentPage = position;

            Const.Feed feed = MainFragmentActivity.mFeed; 
        	FeedManager.FeedStatus status = feed.getFeedStatus();
        	if(status == FeedManager.FeedStatus.FEED_STATUS_PARSING) {
            	notifyDataSetChanged();
        	}
            String contentType = feed.getTag();
            
            ArrayList<DataCache> data = feed.getData();
            // Tracking is skipped when the main feed has fewer items than the page index, as can
            // happen when gallery pages come from a different list.
            if(data.size() > mCurrentPage){
	            Uri uri = Uri.parse((data.get(mCurrentPage).mLink));
	            String category = uri.getLastPathSegment();
	            String action = "pageload:" + category;
	            Const.track(getActivity().getApplication(), action, contentType);
            }

            if (mFontSizeChanged == true) {
                mViewPager.getAdapter().notifyDataSetChanged();
                mFontSizeChanged = false;
            }
            MainFragmentActivity.mUseCount++;
        } 
    }

    /**
     * Moves one page forward or back, staying within the adapter's page range.
     */
    class NextPrevOnClickListener implements Button.OnClickListener {
        boolean mForward;
        public NextPrevOnClickListener(boolean forward) {
            mForward = forward;
        }

        public void onClick(View v) {
            int currItem = mViewPager.getCurrentItem();
            int totalPages = mViewPager.getAdapter().getCount();
            if (mForward == true && currItem < (totalPages-1)) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem()+1);
            } else if (mForward == false && currItem > 0) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem()-1);
            }
        }
    }
    
    /**
     * When the scanner connects, it posts its file path to the handler as MESSAGE_SCAN_PHOTO. That
     * case then scans the file as "image/jpeg" using the fragment's mMediaScanner. Scan results
     * are ignored.
     */
    class PhotoScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {
        String mFileToScan;
        Handler mHandler;
        public PhotoScannerClient(String filename, Handler handler) {
            mFileToScan = filename;
            mHandler = handler;
        }

        @Override
        public void onMediaScannerConnected() {
            Message msg = Message.obtain(mHandler, Const.Msg.MESSAGE_SCAN_PHOTO.ordinal(), 0, 0, mFileToScan);
            mHandler.sendMessage(msg);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            
        }
    }

    /**
     * Pages are built lazily by buildView, and each page's root view also serves as its key
     * object.
     */
    private class ContentAdapter extends PagerAdapter {
        Context mContext;
        public ContentAdapter(Context context) {
            mContext = context;
          
        }

        /**
         * Each view is added at child index 0, and the same view is returned as the key that
         * isViewFromObject matches.
         */
        public Object instantiateItem(View collection, int position) {
        	
    		View view = buildView(position);
        	((ViewPager) collection).addView(view, 0);
            return view;
        }

        // The size the pager was last told of: a parse adds items on its own thread before it reports.
        int mCount = mDataCache == null ? 0 : mDataCache.size();

        @Override
        public void notifyDataSetChanged() {
            // Recounting before super keeps getCount equal to the size the pager is being told
            // about.
            mCount = mDataCache == null ? 0 : mDataCache.size();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
        	boolean returnVal = false;
        	if(object instanceof FrameLayout)
        	    returnVal = view == ((FrameLayout)object);
        	else if(object instanceof RelativeLayout)
        		returnVal = view == ((RelativeLayout)object);
        	else if(object instanceof LinearLayout)
        		returnVal = view == ((LinearLayout)object);
        	return returnVal;
        }
        
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and rebuild all live pages,
            // which is how font-size and data changes reach pages already shown.
            return POSITION_NONE;
        }
        
        @Override
        public void startUpdate(View container) {}

        @Override
        public void destroyItem(View collection, int position, Object view) {
        	if(view instanceof FrameLayout)
        		((ViewPager) collection).removeView((FrameLayout) view);
        	else if(view instanceof RelativeLayout)
        		((ViewPager) collection).removeView((RelativeLayout) view);
        	else if(view instanceof LinearLayout)
        		((ViewPager) collection).removeView((LinearLayout) view);
        }

        @Override
        public void finishUpdate(View container) {}

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {}

        /**
         * The adapter keeps no pager state across recreation; mCurrentPage carries the position
         * instead.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }
    }

}
