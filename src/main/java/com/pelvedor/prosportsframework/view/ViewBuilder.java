/*
 * Builds the page views for articles, photos and videos from cached feed items, plus the touch and
 * click listeners that open galleries, play videos, show the share dialog and hide the navigation
 * list. `build` picks a builder from the feed's view type. The article builder fills the title,
 * byline, lead photo and one or two body web views. The photo builders fill one gallery page, and
 * `finishGalleryItemView` then wires that page's arrows to a `ViewPager`. The builders share
 * static state: the width and margin from `setViewDimensions`, which should run first because the
 * image HTML embeds them, the lazily loaded headline font, and the cached text size.
 */
package com.pelvedor.prosportsframework.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvedor.prosportsframework.R;
import com.pelvedor.prosportsframework.activity.MainFragmentActivity;
import com.pelvedor.prosportsframework.activity.VideoPlayNDN;
import com.pelvedor.prosportsframework.fragments.DialogFactory;
import com.pelvedor.prosportsframework.fragments.GalleryDialogFragment;
import com.pelvedor.prosportsframework.utils.BookMark;
import com.pelvedor.prosportsframework.utils.Const;
import com.pelvedor.prosportsframework.utils.DataCache;
import com.pelvedor.prosportsframework.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewBuilder {
	public static final int IMAGESERVER_SIZELIMIT = 2000;
	/**
	 * Set only by the constructor and read by `getBasicContentFragmentActivity`; the builder
	 * methods take their own `activity` parameter, which shadows this field inside them.
	 */
	static  FragmentActivity activity;
	static float mWidth;
	static float margin;
	static int mHeight;
	/**
	 * Starts at 0, so the first article build reads the font size preference.
	 */
	static int mTextSize;
	/**
	 * Loaded once from the `Const.FONT_HEADLINE` asset and then reused by every article build; it
	 * stays null when that constant is null.
	 */
	static Typeface mHeadlineFont;
	/**
	 * Parses the item's date string with US day and month names; `simpleFormat` then renders the
	 * parsed date for display using the default locale.
	 */
	static SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy k:m:s zzzzz", Locale.US);
	static SimpleDateFormat simpleFormat = new SimpleDateFormat("MMM d, yyyy 'at' h:m a");
	/**
	 * Handles only the page-finished message, and only when its object is a `WebView`, by making
	 * that web view's background transparent; every other message falls through to a no-op.
	 */
	static Handler mHomePhotoHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
			switch(Const.Msg.int2Enum(msg.what)) {
			case MESSAGE_WEBVIEW_PAGE_FINISHED:
				if ( msg.obj instanceof WebView ) {
					WebView webView = (WebView) msg.obj;
					webView.setBackgroundResource( R.color.transparent );
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * The height ignores `h` and is derived from the width: a width of 640 gives `(int)(640 *
	 * 0.5625)` = 360.
	 */
	public static void setViewDimensions(float w, float h, float m) {
		mWidth = w;
		mHeight = (int)(mWidth*0.5625);
		margin = m;
	}
	private static FragmentActivity getBasicContentFragmentActivity() {
		return activity;
	}
	/**
	 * Every instance writes the same static field, so the most recently constructed builder's
	 * activity is the one `getBasicContentFragmentActivity` returns.
	 */
	public ViewBuilder(FragmentActivity context) {
		ViewBuilder.activity = context;
	}
	public static float getWidth() {
		return mWidth;
	}
	/**
	 * Delegates straight to the article builder, which reads its items from the
	 * `MainFragmentActivity` rather than from `list`.
	 */
	public static View build(FragmentActivity activity, Handler handler, LayoutInflater inflater, ArrayList<BookMark> list, int index ) {
		return buildArticleView( activity, handler, inflater, index );  
	}
	
	/**
	 * `ARTICLE` and `BOOKMARK` both produce an article page, `VIDEO` a video page, and any other
	 * type a photo page taken from the photo gallery feed.
	 */
	public static View build( FragmentActivity activity, Handler handler, LayoutInflater inflater, Const.Feed feed, int index ) {
		Const.ViewType viewType = feed.getViewType();
		return viewType == Const.ViewType.ARTICLE ? 
				buildArticleView( activity,   handler, inflater, index ) :
				viewType == Const.ViewType.BOOKMARK ? 	
					buildArticleView( activity,   handler, inflater, index ) :
						viewType == Const.ViewType.VIDEO ? 
								buildVideoView( activity,   handler, inflater, index ) :
									buildPhotoView( activity, handler, inflater, index );
	}
	
	
	static View buildArticleView( final FragmentActivity activity, Handler handler, LayoutInflater inflater, int index ) {
		ArrayList<DataCache> dataList = null;
		// The cast requires the caller to be a `MainFragmentActivity`; any other activity throws
		// `ClassCastException` here.
		dataList = ((MainFragmentActivity) activity).getData();
		return buildArticleView( activity, dataList, handler, inflater, index, true );
	}
	
	public static View buildArticleView( final FragmentActivity activity,  Handler handler, LayoutInflater inflater, Const.Feed inFeed, int index, Boolean showRecommendations ) {
		ArrayList<DataCache> dataList = null;
		dataList = inFeed.getData();
		return buildArticleView( activity, dataList, handler, inflater, index, showRecommendations );
	}
	
	
	
	/**
	 * The class-level lock keeps two builds from interleaving the static `OBLayout` feed data set
	 * and clear below.
	 */
	static synchronized View buildArticleView( final FragmentActivity activity, ArrayList<DataCache> dataList, Handler handler, LayoutInflater inflater, int index, Boolean showRecommendations ) {
		//< the feed data is only set while the layout is inflated and the recommendations are requested
		if ( dataList != null && dataList.size() > index ) {
			OBLayout.setFeedData( dataList.get( index ) );
		}
		View view = inflater.inflate( R.layout.article_content, null);
		
		OBLayout obLay  = ( OBLayout )view.findViewWithTag( "recommendationsContainer_tag" );
		if ( obLay != null ) {
			if ( showRecommendations ) {
				// Recommendations are requested while the static feed data is still set, since it
				// is cleared right after this block.
				obLay.fetchRecommendations( view.getContext() );
			}
			else {
				obLay.setVisibility( View.GONE );
			}
		}
		OBLayout.clearFeedData();
		
		TextView title = (TextView) view.findViewById( R.id.title );
		if ( mHeadlineFont == null && Const.FONT_HEADLINE != null ) {
			mHeadlineFont = Typeface.createFromAsset(activity.getAssets(),Const.FONT_HEADLINE);
		}
		
		RelativeLayout layout2 = (RelativeLayout) view.findViewById( R.id.layout2 );
		// Collapses `layout2` to zero height on every article page.
		layout2.getLayoutParams().height = 0;
		
		if( mHeadlineFont != null ) {
			title.setTypeface(mHeadlineFont);
		}
		// Touching the title, byline, caption or body only hides the navigation list; each
		// listener returns false, so the view still handles the touch normally.
		title.setOnTouchListener(new NavCloseListener( activity ));
		
		TextView byLine = (TextView) view.findViewById( R.id.byline );
		byLine.setOnTouchListener(new NavCloseListener( activity ));
		
		ProgressWebView body = (ProgressWebView) view.findViewById( R.id.body );
		ProgressWebView body_next = (ProgressWebView)view.findViewWithTag( "body_next_tag" );			
		TextView photoCaption = (TextView) view.findViewById( R.id.photo_caption )	;
		photoCaption.setOnTouchListener(new NavCloseListener( activity ));
		body.setOnTouchListener(new NavCloseListener( activity ));	
		if( body_next != null ) {
			body_next.setOnTouchListener(new NavCloseListener( activity ));
		}
		ProgressWebView photo = (ProgressWebView) view.findViewById( R.id.photo );
		photo.init( handler, index );
		photo.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		photo.getLayoutParams();
		String photoHtml = null;
		// The photo area takes one of three forms. With an image URL it shows the image HTML. With
		// only a video URL the photo view stays in place so the play button can sit over it. With
		// neither, the photo and its layout are removed.
		if ( dataList != null && dataList.size() > index ) {
			DataCache data = dataList.get(index);
			if(data.mImageUrl!=null && data.mImageUrl.length()>0) {
				String imageHtml = null;
				// Fills the image template's `#URL#` and `#WIDTH#` placeholders; the width is the
				// float set by `setViewDimensions`, for example "640.0".
				imageHtml = Const.IMAGE_HTML.replace("#URL#", data.mImageUrl);
				imageHtml = imageHtml.replace("#WIDTH#",String.valueOf(mWidth));
				photoHtml = imageHtml;
			}
			
			View photoLayout = view.findViewById( R.id.photo_layout );
			if ( photoHtml != null ) {
				photo.setBackgroundResource(R.color.transparent);
				photo.loadDataWithBaseURL(null, photoHtml, "text/html", "UTF-8", null);
				photo.setVisibility( View.VISIBLE );
				if ( photoLayout != null ) {
					photoLayout.setVisibility( View.VISIBLE );
				}
			}
			else if ( data.mVideoUrl != null && data.mVideoUrl.length()>0 ) {
				photo.setBackgroundResource(		Const.RESOURCE_ID_VIDEO_BG	     );
				photo.setBackgroundColor( Color.TRANSPARENT );
			}
			else {
				photo.setVisibility( View.GONE );
				if ( photoLayout != null ) {
					photoLayout.setVisibility( View.GONE );
				}
			}
			
			title.setText(Html.fromHtml(data.mTitle));
			byLine.setText(Html.fromHtml(data.mByLine));
				
			// Any size below 21, including the initial 0, is re-read from the preferences on each
			// build, with 14 as the default when the key is absent; a size of 21 or more stays
			// cached.
			if( mTextSize < 21 ) {
				SharedPreferences prefs = activity.getSharedPreferences("prefs.dat", 0);
				mTextSize = prefs.getInt("prefs_font_size", 14);
			}
			if ( body != null ) {
				Date date;
				try {
					// A date the pattern cannot parse falls back to the current time instead of
					// failing the build.
					date = format.parse(data.mDate );
				} catch (ParseException e) {
					date = new Date();
					e.printStackTrace();
				}
				String dateText = simpleFormat.format( date );
				// The body HTML gets the formatted date, two `<p>` tags and the escaped body, so
				// the paragraph count below always includes those two tags.
				String htmlBody = buildArticleBody( dateText, data.mBody, mTextSize );
				WebSettings wbset = body.getSettings();
				wbset.setJavaScriptEnabled(true);
				wbset.setDomStorageEnabled(true);

				// Without a second body view the whole article goes into one web view.
				if( body_next == null ) {
					body.setBackgroundColor( Color.TRANSPARENT );
					body.shouldOverrideUrlLoading( false );
					body.loadDataWithBaseURL(null, htmlBody, "text/html", "UTF-8", null);
				}
				else {
					//< Count the paragraphs to decide whether the body is split in two
					int paragraphCount=Utils.countSubstring( "<p>", htmlBody );
					WebSettings wbsetnext = body_next.getSettings();
					wbsetnext.setJavaScriptEnabled(true);
					wbsetnext.setDomStorageEnabled(true);
					
					// Short articles fill only the first view; the second view and the view tagged
					// `webview_content_center_tag` are hidden so no empty gap appears between
					// them.
					if( paragraphCount < Const.YM_MINPARAGRAPHCOUNT ) {
						body.setBackgroundColor( Color.TRANSPARENT );
						body.shouldOverrideUrlLoading( true );
						body.loadDataWithBaseURL(null, htmlBody, "text/html", "UTF-8", null);
						body_next.setVisibility( View.GONE );
						View adView = view.findViewWithTag( "webview_content_center_tag" );
						if( adView != null ) {
							adView.setVisibility( View.GONE );
						}
					}
					else {
						StringBuilder firstPart = new StringBuilder();
						StringBuilder secondPart = new StringBuilder();
						// Both builders are cleared first, so the halves never carry text from an
						// earlier split.
						buildSplitStrings( htmlBody, firstPart, secondPart );
						body.setBackgroundColor( Color.TRANSPARENT );
						body.shouldOverrideUrlLoading( true );

						body.loadDataWithBaseURL(null, firstPart.toString(), "text/html", "UTF-8", null);	
						body_next.setBackgroundColor( Color.TRANSPARENT );
						body_next.shouldOverrideUrlLoading(true);
						body_next.loadDataWithBaseURL( null, secondPart.toString(), "text/html", "UTF-8", null);
					}
				}
			}

			
			view.setId(index);
			ImageButton gallery = (ImageButton) view.findViewById( R.id.gallery_button );
			gallery.setVisibility( View.INVISIBLE );
			if ( data.mCaption != null && data.mCaption.length() > 0 ) {
				photoCaption.setText(Html.fromHtml(data.mCaption));
			}
			ImageButton playButton = ( ImageButton )view.findViewById( R.id.play_button );
			if ( playButton != null ) {
				playButton.setVisibility( View.INVISIBLE );
			}
			
			boolean isVideo = false;
			// With a video URL the play button is shown and launches the video. Touching the photo
			// presses and releases the play button, so a tap anywhere on the image plays the
			// video. `isVideo` then keeps the gallery and photo listeners below from replacing the
			// photo's touch listener.
			if ( data.mVideoUrl != null && data.mVideoUrl.length() > 0 ) {
				if ( playButton != null ) {
					playButton.setVisibility( View.VISIBLE );
					playButton.setOnClickListener( new VideoOnClickListener(  activity, data.mVideoUrl ) );
					
				}
				photo.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {

			    		// Assumes the activity hosts a fragment with id `nav_list_fragment` that
			    		// has a view; otherwise this throws `NullPointerException` on every touch.
			    		final Fragment navFragment = activity.getSupportFragmentManager().findFragmentById( R.id.nav_list_fragment );
			    		if( navFragment.getView().getVisibility() == View.VISIBLE ) {
			    			navFragment.getView().setVisibility(View.GONE);
			    		}
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							playButton.setPressed( true );
				        } else if (event.getAction() == MotionEvent.ACTION_UP) {
				        	playButton.setPressed( false );
				        	playButton.performClick();
				     	} 
						
						// Returning false leaves the touch unconsumed, so the photo web view still
						// receives it.
						return false;
					}
				});
				isVideo = true;
			}
			
			// A gallery id takes priority. The gallery button opens that gallery, and so does the
			// photo unless it already plays a video.
			if ( data.mGalleryId != null && data.mGalleryId.length() > 0 ) {
				gallery.setVisibility( View.VISIBLE );
				gallery.setOnTouchListener(new PhotoOnTouchListener( activity.getSupportFragmentManager(), 
						data.mGalleryId ) );
				if (!isVideo) {
					photo.setOnTouchListener(new PhotoOnTouchListener( activity.getSupportFragmentManager(), 
							data.mGalleryId ) );
				}
			}
			else {
				// Without a gallery id, more than one image in the item's list opens a gallery of
				// those images and their captions; `mImageList` must not be null here.
				if(data.mImageList.size() > 1) {
					gallery.setVisibility( View.VISIBLE );
					gallery.setOnTouchListener( new PhotoOnTouchListener( 
												activity.getSupportFragmentManager(), 
												data.mImageList,
												data.mCaptionList ) );
				}
				else if( data.mImageUrl != null && data.mImageUrl.length() > 0 ) {
					if (!isVideo) {
						if ( data.mDescription != null && data.mDescription.length() > 0 ) {
							photo.setOnTouchListener(new PhotoOnTouchListener( activity.getSupportFragmentManager(), 
									data.mImageUrl, data.mDescription ) );
						}
						else if ( data.mCaption != null && data.mCaption.length() > 0 ) {
							photo.setOnTouchListener(new PhotoOnTouchListener( activity.getSupportFragmentManager(), 
									data.mImageUrl, data.mCaption ) );
						}
					}
				}
			}
		}
		return view;
	}
	
	/**
	 * Wraps the date and escaped body in one styled div whose font size and color also apply to
	 * the tables inside it.
	 */
	static String buildArticleBody( String date, CharSequence body, int fontSize ) {			
		long rgb = Long.parseLong(Const.COLOR_ARTICLE_TEXT.replaceFirst("^#", ""), 16);
		long red = (rgb>>16)&0xff;
		long green = (rgb>>8)&0xff;
		long blue = (rgb>>0)&0xff;
		
		String colorStr = "rgba("+red+","+green+","+blue+","+Float.toString(1.0f)+")";
		colorStr = "rgba(0,0,0,1.0)";
		String str = "<div style=\"font-family:Roboto, regular, sans-serif; font-size:"+fontSize+";color:"+colorStr+";line-height: 150%;\">"; 
		
		str += conditionHtml( date ) + "<p><p>";
		str += conditionHtml( body.toString() );
		
		// `replace` hits every occurrence, so each inline table style begins with the article font
		// size and color and its own later declarations still override them.
		str = str.replace("<table style=", "<table style=\"font-size:"+fontSize+";color:" +colorStr+";");
		str += "</div>";
		return str;
	}
	static String buildArticleBodyLast( String body, int fontSize ) {			
		// Parses a hex color with an optional leading '#': "#336699" gives red 51, green 102, blue
		// 153, which becomes "rgba(51,102,153,1.0)".
		long rgb = Long.parseLong(Const.COLOR_ARTICLE_TEXT.replaceFirst("^#", ""), 16);
		long red = (rgb>>16)&0xff;
		long green = (rgb>>8)&0xff;
		long blue = (rgb>>0)&0xff;
		
		String colorStr = "rgba("+red+","+green+","+blue+","+Float.toString(1.0f)+")";
		String str = "<div style=\"font-size:"+fontSize+";color:"+colorStr+";line-height: 150%;\">"; 
		
		// The second half is used as-is without `conditionHtml`, because it was cut from a body
		// that was already escaped.
		str += body;
		
		str = str.replace("<table style=", "<table style=\"font-size:"+fontSize+";color:" +colorStr+";");
		str += "</div>";
		return str;
	}
	//< splits the body at the first "<p>" from its middle on, or at the last one before it when none follows; the second part gets its own wrapper
	static void buildSplitStrings( String s , StringBuilder firstPart, StringBuilder secondPart )  {
		firstPart.setLength( 0 );
		secondPart.setLength( 0 );		
		final int len = s.length();
		// Example: for a 1000-character body the search starts at 500. A `<p>` at 620 leaves
		// characters 0–619 in the first part, and the rest is wrapped in its own div at the cached
		// `mTextSize`. With no `<p>` at all, both builders stay empty. The first part keeps the
		// outer div's opening tag without its closing tag.
		int i = s.indexOf( "<p>", len / 2 );
		if ( i < 0 ) {
			i = s.lastIndexOf( "<p>" );
		}
		if ( i >= 0 ) {
			firstPart.append( s.substring( 0, i ) );
			secondPart.append( buildArticleBodyLast( s.substring( i, len ) , mTextSize) );
		}
	}
	
	static String conditionHtml( String str ) {        
        // `%` is escaped before the other characters so the `%` signs added for them are not
        // escaped a second time.
        str = str.replace("%", "%25");
        str = str.replace("#", "%23");
        str = str.replace("\\", "%27");  
        // Newlines become paragraph tags, which both break lines in the web view and add to the
        // paragraph count that decides whether the body is split.
        str = str.replace( "\n", "<p>" );
        return str;
    }
	

	
	static View buildPhotoView(FragmentActivity activity, Handler handler, LayoutInflater inflater, int index ) {
		// Pages come from the photo gallery feed in `Const.CONTENT_LIST`, not from the activity's
		// own data.
		ArrayList<DataCache> dataCache = Const.CONTENT_LIST.getData( Const.FeedType.PHOTO_GALLERY );
		return buildPhotoView( activity, dataCache, handler, inflater, index );
	}
	
	public static View buildPhotoView(FragmentActivity activity, ArrayList<String> imagesList, ArrayList<String> captionList, Handler handler, LayoutInflater inflater, int index ) {
   		View view = inflater.inflate( R.layout.photo_content, null);
   		view.setBackgroundColor( Color.parseColor("#aa000000") );
		ProgressWebView photo = (ProgressWebView) view.findViewById( R.id.photo );
		photo.init( handler, index );
    	photo.setOnTouchListener(new EmbeddedWebviewOnTouchListener());
		TextView photoCaption = (TextView) view.findViewById( R.id.photo_caption )	;

    	// An index outside the list returns the bare layout without caption, image or click
    	// handling. `captionList` must be at least as long as the part of `imagesList` that is
    	// read, because it is indexed the same way.
    	if (imagesList.size() > index) {

    		ImageButton forwardButton = (ImageButton) view.findViewById( R.id.right_arrow_button );
    		ImageButton backwardButton = (ImageButton) view.findViewById( R.id.left_arrow_button );

    		// The arrows reflect the page's place in the list: with 3 images, index 0 shows only
    		// forward, index 1 shows both, and index 2 shows only back.
    		if (imagesList.size() > (index+1) &&  forwardButton != null) {
    			forwardButton.setVisibility( View.VISIBLE );
    		}
    		else if (forwardButton != null) forwardButton.setVisibility( View.GONE );
    		if ((index > 0) && backwardButton != null) {
    			backwardButton.setVisibility( View.VISIBLE );
    		}
    		else if (backwardButton != null) backwardButton.setVisibility( View.GONE );


    		String image = null;
    		String caption = "";
    		if(imagesList.get(index) != null && imagesList.get(index).length()>0){
    			image = imagesList.get(index);
    		}

    		if(captionList.get(index) != null && captionList.get(index).length()>0){
    			caption = captionList.get(index);
    		}

    		photoCaption.setText(caption);
    		String html = null;
    		if ( image != null ) {
    			html = Const.IMAGE_HTML.replace("#URL#", image);
    		}
    		if ( html != null ) {
    			html = html.replace("#WIDTH#",String.valueOf(mWidth));
    			html.replace( "#COLOR#" , Const.COLOR_PHOTO_BACKGROUND );
    		}

    		photo.loadUrl(image);
    		photo.setBackgroundColor( Color.TRANSPARENT );
    		photo.getSettings().setLoadWithOverviewMode(true);

    		// Clicking the page toggles the caption between visible and invisible; a caption set
    		// to `GONE` is left unchanged.
    		view.setOnClickListener( new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				int visibility = photoCaption.getVisibility();
    				if( visibility == View.VISIBLE ) {
    					photoCaption.setVisibility( View.INVISIBLE );
    				}
    				else if ( visibility == View.INVISIBLE ){
    					photoCaption.setVisibility( View.VISIBLE );
    				}	
    			}
    		});
    		view.setId(index);
    	}
		return view;
	}
	/**
	 * Builds a gallery page from a cached item. The caption prefers the description over the
	 * caption text, and the image prefers `mLink` over `mImageUrl`.
	 */
	public static View buildPhotoView( Activity activity, ArrayList<DataCache> dataCache, Handler handler, LayoutInflater inflater, int index ) {
		View view = inflater.inflate( R.layout.photo_content, null);
		view.setBackgroundColor( Color.parseColor("#aa000000") );
		ProgressWebView photo = (ProgressWebView) view.findViewById( R.id.photo );
		photo.init( handler, index );
    	photo.setOnTouchListener(new EmbeddedWebviewOnTouchListener());
		TextView photoCaption = (TextView) view.findViewById( R.id.photo_caption )	;
		if (dataCache.size() > index) {
			ImageButton forwardButton = (ImageButton) view.findViewById( R.id.right_arrow_button );
			ImageButton backwardButton = (ImageButton) view.findViewById( R.id.left_arrow_button );
			if (dataCache.size() > (index+1) &&  forwardButton != null) {
				forwardButton.setVisibility( View.VISIBLE );
			}
			else if (forwardButton != null) forwardButton.setVisibility( View.GONE );
			if ((index > 0) && backwardButton != null) {
				backwardButton.setVisibility( View.VISIBLE );
			}
			else if (backwardButton != null) backwardButton.setVisibility( View.GONE );
			
			DataCache data = dataCache.get(index);
			Spanned src = null;
			if ( data.mDescription != null && data.mDescription.length() > 0 ) {
				src = Html.fromHtml(data.mDescription);
			}
			else if ( data.mCaption != null && data.mCaption.length() > 0 ) {
				src = Html.fromHtml(data.mCaption);
			}
			photoCaption.setText(src);
			
			String imageHtml = null;
			String image = null;
			
			if (data.mLink != null && data.mLink.length() > 0) {
				image = data.mLink;
			}
			else if(data.mImageUrl!=null && data.mImageUrl.length()>0) {
				image = data.mImageUrl;
			}

			if( image != null ) {
				// The centered template's placeholders are `#URL#`, `#WIDTH#`, `MARGIN` (written
				// without '#' and given a "px" suffix) and `#COLOR#`.
				imageHtml = Const.HTML_IMAGE_CENTERED.replace("#URL#", image);
			}
			if ( imageHtml != null ) {
				imageHtml = imageHtml.replace("#WIDTH#",String.valueOf(mWidth));
				imageHtml = imageHtml.replace("MARGIN", String.valueOf(margin)+"px");
				imageHtml = imageHtml.replace("#COLOR#", Const.COLOR_PHOTO_BACKGROUND);
				
			}
			photo.loadDataWithBaseURL(null, imageHtml, "text/html", "UTF-8", null);
			photo.setBackgroundColor( Color.TRANSPARENT );
			
			photo.getSettings().setLoadWithOverviewMode(true);
			
			view.setOnClickListener( new View.OnClickListener() {
 
				@Override
				public void onClick(View v) {
					int visibility = photoCaption.getVisibility();
					if( visibility == View.VISIBLE ) {
						photoCaption.setVisibility( View.INVISIBLE );
					}
					else if ( visibility == View.INVISIBLE ){
						photoCaption.setVisibility( View.VISIBLE );
					}	
				}
			});
			view.setId(index);
		}
		return view;
	}
	/**
	 * Called after a gallery page is built, because the builders have no `ViewPager`; the arrows
	 * do nothing until this wires them to move the pager.
	 */
	public static void finishGalleryItemView( View view, ViewPager viewPager ) {
		ImageButton rightButton = ( ImageButton ) view.findViewById( R.id.right_arrow_button );	
		ImageButton leftButton = ( ImageButton ) view.findViewById( R.id.left_arrow_button );
		
		if ( rightButton != null ) {
			rightButton.setOnClickListener( new NextPrevOnClickListener( viewPager, true ) ) ;
		}
		if ( leftButton != null ) {
			leftButton.setOnClickListener( new NextPrevOnClickListener( viewPager, false ) ) ;
		}
	}
	
	
	/**
	 * Like the article builder, this reads from `MainFragmentActivity` and casts the activity to
	 * it. The image uses a fixed 100px margin. Touching either the image or the play button opens
	 * the video URL as MP4.
	 */
	static View buildVideoView(Activity activity, Handler handler, LayoutInflater inflater, int index ) {
		View view = inflater.inflate( R.layout.video_content, null );
		TextView	 title = ( TextView  )view.findViewById( R.id.title 	 );
		ProgressWebView photo = ( ProgressWebView  )view.findViewById( R.id.photo 	 );
		photo.init( handler, index );
		TextView	photoCaption = ( TextView  )view.findViewById( R.id.photo_caption )	;
    	ArrayList<DataCache> dataCache = ( ( MainFragmentActivity )activity ).getData();
    	if ( dataCache.size() > index ) {
    		DataCache  data = dataCache.get(index);
    		title.setText(data.mTitle);
    		photoCaption.setText(data.mDescription);
    		String imageHtml = Const.HTML_IMAGE_CENTERED.replace("#URL#", data.mImageUrl   );
    		imageHtml = imageHtml.replace(             "#WIDTH#",String.valueOf(mWidth)         );
    		imageHtml = imageHtml.replace(             "MARGIN", String.valueOf(100)+"px"         );
    		photo.setBackgroundColor(	      Color.TRANSPARENT			         );
    		photo.loadDataWithBaseURL(  null, imageHtml, "text/html", "UTF-8", null			     );
    		String url = data.mVideoUrl;

    		View playButton = view.findViewById( R.id.play_button );
    		photo.setOnTouchListener(new VideoOnTouchListener( activity, url ) );
			playButton.setOnTouchListener(new VideoOnTouchListener( activity, url ) );
    	}
		return view;
	}

	static class NavCloseListener implements View.OnTouchListener {
		FragmentActivity mActivity;
		public NavCloseListener( FragmentActivity activity ) {
			mActivity = activity;

		}
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Fragment navFragment = mActivity.getSupportFragmentManager().findFragmentById( R.id.nav_list_fragment );
			// Returning false after hiding the navigation list lets the touched view process the
			// event as usual.
			if( navFragment.getView().getVisibility() == View.VISIBLE ) {
				navFragment.getView().setVisibility(View.GONE);
			}
			return false;

		}
	}

		
	/**
	 * Turns a tap on an embedded web view into a click on its parent. `ACTION_DOWN` records the
	 * raw position. An up or cancel within 10 pixels on both axes counts as a tap: down at
	 * (100,200) and up at (105,208) clicks, but up at (115,200) does not. Only that tap is
	 * consumed; every other event returns false and goes on to the web view.
	 */
	static class EmbeddedWebviewOnTouchListener implements View.OnTouchListener{
		Point mPosition = new Point();
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean result = true;
			ViewGroup layout = (ViewGroup)v.getParent();
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
		        mPosition.x = (int)event.getRawX();
		        mPosition.y = (int)event.getRawY();
	        }
			if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
				Point p = new Point((int)event.getRawX(), (int)event.getRawY());
				
				if(Math.abs(mPosition.x-p.x) < 10 && Math.abs(mPosition.y-p.y) < 10){
					if (layout != null) {
						layout.performClick();
						return result;
					}
				}
		    }
			return false;
		}
	}
	
	
	/**
	 * Each constructor fills a different set of fields, and `onTouch` acts on the first one it
	 * finds set: gallery id, then image list, then fragment manager for a single photo, then
	 * activity for a video. Only `ACTION_UP` does anything.
	 */
	static class PhotoOnTouchListener implements View.OnTouchListener {
		Activity mActivity;
		String mId;
		String mUrl;
		String mCaption;
		ArrayList<String> mImageList;
		ArrayList<String> mCaptionList;
		FragmentManager mFragmentManager;
		public PhotoOnTouchListener( FragmentManager fragmentManager, String idStr ) {
			mId = ( idStr );
			mFragmentManager = fragmentManager;

		}
		public PhotoOnTouchListener( FragmentManager fragmentManager, String imageUrl, String caption ) {
			mFragmentManager = fragmentManager;
			mUrl = imageUrl;
			mCaption = caption;
		}

		public PhotoOnTouchListener( Activity activity, String imageUrl ) {
			mActivity = activity;
			mUrl = imageUrl;

		}
		
		public PhotoOnTouchListener( FragmentManager fragmentManager, ArrayList<String> imageList, ArrayList<String> captionList ) {
			mFragmentManager  = fragmentManager;
			mImageList = imageList;
			mCaptionList = captionList;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if ( event.getAction() == MotionEvent.ACTION_UP ) {
				if ( mId != null ) {
					Bundle args = new Bundle();
		        	args.putString( "id", mId );
		        	// The gallery dialog is told what to show by the "Value" key: "Gallery" with
		        	// an id here, or "Images" with the "keyword" and "caption" lists below.
		        	args.putString("Value", "Gallery");
		            GalleryDialogFragment newFragment = new GalleryDialogFragment();
		            newFragment.setArguments(args);
		        	newFragment.show(mFragmentManager, "photo_gallery_dialog");
		            return true;
				}
				else if( mImageList != null ) {
					Bundle args = new Bundle();
		        	args.putStringArrayList( "keyword", mImageList );
		        	args.putStringArrayList( "caption", mCaptionList );
		        	args.putString("Value", "Images");
		            GalleryDialogFragment newFragment = new GalleryDialogFragment();
		            newFragment.setArguments(args);
		        	newFragment.show(mFragmentManager, "photo_gallery_dialog");
		            return true;
				}
				else if ( mFragmentManager != null ) {
		    		// Only the single-photo path hides the navigation list before showing the
		    		// dialog; it assumes that fragment exists with a view.
		    		Fragment navFragment = mFragmentManager.findFragmentById( R.id.nav_list_fragment );
		    		if( navFragment.getView().getVisibility() == View.VISIBLE ) {
		    			navFragment.getView().setVisibility(View.GONE);
		    		}
		    		
					Bundle args = new Bundle();
					args.putString( "dlg_msg", mCaption );
					args.putString( "url", mUrl );
					DialogFactory newFragment = new DialogFactory();
					newFragment.setArguments(args);
					newFragment.show(mFragmentManager, "photo_dialog");
					return true;
				}
				else if ( mActivity != null ) {
					// This path launches the viewer but returns false, unlike the dialog paths,
					// which consume the touch.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType( Uri.parse(mUrl), "video/mp4");
					mActivity.startActivity(intent);
				}
			}
			return false;
		}
	}
	
	static class VideoOnTouchListener implements View.OnTouchListener {
		String mUrl;
		Activity mActivity;
		public VideoOnTouchListener( Activity activity, String url ) {
			mUrl = url;
			mActivity = activity;
		}
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean result = false;
			// Only the release starts playback and is consumed, so one tap launches the video
			// once; every other action returns false.
			if ( event.getAction() == MotionEvent.ACTION_UP ) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType( Uri.parse(mUrl), "video/mp4");
				mActivity.startActivity(intent);
				result = true;
			}
			return result;
		}
	}
	
	static class VideoOnClickListener implements View.OnClickListener {
		int hasVid = 0;
		String vid;
		String mUrl;
		Activity mActivity;
		public VideoOnClickListener( Activity activity, String url ) {
			mActivity = activity;
			mUrl = url;
			String p1 = "vid=";
			String p2 = "&cid";
			// Captures the shortest text between "vid=" and "&cid". For "...?vid=123&cid=7" this
			// gives "123" and sets `hasVid`. With several matches the loop keeps the last one;
			// with none, clicks open the URL itself as MP4.
			Pattern p = Pattern.compile(Pattern.quote(p1) + "(.*?)"+Pattern.quote(p2));
			Matcher m = p.matcher(mUrl);
			while(m.find()){
				hasVid = 1;
				vid = m.group(1);
			}
			
		}
		@Override
		public void onClick(View v) {
			// A URL with a captured id opens `VideoPlayNDN` with that id under "vid"; any other
			// URL goes to the system video viewer.
			if ( mActivity != null ) {
				if ( hasVid == 1 ) {
					Intent intent = new Intent(mActivity,  VideoPlayNDN.class);
					Bundle b = new Bundle();
					b.putString("vid", vid);
					intent.putExtras(b);
					mActivity.startActivity(intent);
				}
				else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType( Uri.parse(mUrl), "video/mp4");
					mActivity.startActivity(intent);
				}
			}
			
		}
	}

	
	static class NextPrevOnClickListener implements View.OnClickListener {
		boolean mForward;
		ViewPager mViewPager;
		public NextPrevOnClickListener( ViewPager viewPager, boolean forward ) {
			mForward = forward;
			mViewPager = viewPager;
		}

		@Override
		public void onClick(View v) {
			int pos = mViewPager.getCurrentItem();
			int count = mViewPager.getAdapter().getCount();
			// Moves at most one page and stays within the adapter's range: with 5 pages, forward
			// at position 4 and back at position 0 do nothing.
			if ( mForward &&  pos < count - 1 ) {
				mViewPager.setCurrentItem( mViewPager.getCurrentItem() + 1 );
			}
			else if ( ! mForward &&  pos > 0 ) {
				mViewPager.setCurrentItem( mViewPager.getCurrentItem() - 1 );
			}
			
		}
	}

	public static class ShareButtonOnClickListener implements View.OnClickListener {
		FragmentActivity mActivity;
		String mUrl;
		String mTitle;
		String mDescription;
		String mWss;
		String mGuid;
		
		public ShareButtonOnClickListener( FragmentActivity activity, String  url, String  title,  String  description, String wss, String guid ) {
			mActivity = activity;
			mUrl = url;
			mTitle = title;
			mDescription = description;
			mWss = wss;
			mGuid = guid;
		}
		
		@Override
		public void onClick(View v) {
			// Shares only when connected. The dialog receives the url, title, description, wss and
			// guid under their own keys. Without a connection it shows a long toast with the
			// no-connection message.
			if (Utils.isConnected(mActivity)){
				Bundle args = new Bundle();
				args.putString( "url", mUrl );
				args.putString( "title", mTitle );
				args.putString( "description", mDescription );
				args.putString( "wss", mWss );
				args.putString( "guid", mGuid );
				DialogFragment newFragment = DialogFactory.newInstance();
				newFragment.setArguments(args);
				newFragment.show( mActivity.getSupportFragmentManager(), "share_dialog");
			}		
			else{
				String msg = mActivity.getResources().getString(R.string.msg_no_connection);
				Toast.makeText( mActivity, msg, Toast.LENGTH_LONG).show();
			}
		}
	}
}
