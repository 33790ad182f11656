package com.pelvedor.prosportsframework.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pelvedor.prosportsframework.utils.Const.Feed;
import com.pelvedor.prosportsframework.utils.Const.FeedType;
import com.pelvedor.prosportsframework.utils.Const.FeedXMLTagMap;
import com.pelvedor.prosportsframework.utils.Const.Msg;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class FeedManager {
	
	/**
	 * Each call starts its own thread, so two calls for the same Feed parse concurrently over the
	 * same saved list. Results reach the caller only through the Handler, which runs them on its
	 * own Looper thread.
	 */
	public static void parseFeed(Context context, Handler handler, Feed feed) {
		new Thread(new FeedParserRunnable(context, handler, feed)).start();
	}
	
	
	
	public static class FeedParser{
		public FeedParser(Handler handler, ArrayList<DataCache> savedDataCache, String feedUrl) {
			mHandler = handler;
			mSavedDataCache = savedDataCache;
			mFeedUrl = feedUrl;
		}
		
		public FeedParser(Handler handler, ArrayList<DataCache> savedDataCache, String feedUrl, boolean cacheThumbnails) {
			this(handler, savedDataCache, feedUrl);
			mCacheThumbnails = cacheThumbnails;
		}
		
		public FeedParser(Handler handler, Context context, Feed feed, String feedUrl) {
			// The feed's own data list serves as the saved cache, so parsing changes the list the
			// Feed holds.
			this(handler, feed.getData(), feedUrl);
			mContext = context;
			mFeed = feed;
		}
		
		public FeedParser(Handler handler, ArrayList<DataCache> savedDataCache, Feed feed) {
			this(handler, savedDataCache, feed.getUrl());
			mFeed = feed;
		}
		
		
		/**
		   * This is the main interface and the main function of the FeedParser class
		   */
		public String parse() {
			return parse(this.mFeed, this.mFeedUrl, new FeedXMLHandler(this.mFeed));
		}
		
		
		/**
		   * General purpose, clients can parse an XML document directly by passing in rss url and custom RSS Handler
		   * @param rssUrl The rss url or rss file to be parsed
		   * @param rssHandler Pass in a SAX Handler object
		   * @return Parse status
		   */
		public static String parse(Feed feed, String rssUrl, DefaultHandler rssHandler) {
			String parseStatus = null;
			try {
				// A fresh factory is created on each call, so the feature settings apply only to
				// this parse.
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				// keep external entities from being resolved where the parser allows it
				try {
					// Turning off both entity features stops the parser from fetching external
					// entity content while it reads the feed.
					spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception ignored) {
					// feature not supported by this parser
				}
			    SAXParser sp = spf.newSAXParser();
			    // The parsing status is set only when the internal handler is used with a non-null
			    // feed. Custom handlers leave the feed status alone.
			    if ((rssHandler instanceof FeedXMLHandler) && (feed != null)) {
			    	feed.setFeedStatus(FeedStatus.FEED_STATUS_PARSING);
			    }	    
			    sp.parse(rssUrl, rssHandler);	    
			    // Any exception replaces this with its message. If that message is null, the
			    // status is null, and run() marks the feed unparsed.
			    parseStatus = "success";
			}
			catch (SAXException e) {
				parseStatus = e.getMessage();
				e.printStackTrace();
			} catch (IOException e) {
				parseStatus = e.getMessage();
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				parseStatus = e.getMessage();
				e.printStackTrace();
			}
			
			return parseStatus;
		}
		
		// the data over which the parser operates
		// mSavedDataCache stores previous feed data from which parser needs to determine when feed needs to be refreshed
		protected Handler mHandler;
		protected Context mContext;
		protected Feed mFeed;
		protected String mFeedUrl;
		ArrayList<DataCache> mDataCache = new ArrayList<DataCache>();
		ArrayList<DataCache> mSavedDataCache;
		/*
		 *  Keep caching thumbnails to memory
		 */
		boolean mCacheThumbnails = true;
		
					
		/**
		   * The core SAX XML handler for internal use. All major feeds in the application use this generic RSS handler.
		   * The main idea here is to store major RSS attributes in a linked list to render the client application in many possible ways. 
		   */
		public class FeedXMLHandler extends DefaultHandler {
			
			public FeedXMLHandler (Feed feed) {
		    	// This assigns the handler's own mFeed, which hides the outer parser's field of
		    	// the same name.
		    	mFeed = feed;
		    	mTagMap = mFeed.getXMLTagMap();
		    }
		    
		    // ================================================================================
		    //   DATA - SAX Parser, Tag Names
		    // ================================================================================

			
			/**
			   * This method is called when document parsing completes
			   */
			public void endDocument() {
				// The saved list is replaced only when at least one item was parsed, so an empty
				// feed keeps the previous data.
				if (mDataCache.size() > 0) {
					mSavedDataCache.clear();
					mSavedDataCache.addAll(mDataCache);
				}
			}
			
			/**
			   * This method is called when start element is encountered in the document(i.e. in between <someTag>)
			   * @see      org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
			   */
			public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException {		
				boolean isImage = false;
				if (localName.equalsIgnoreCase(mTagMap.mItemTag)) {
			        this.itemStarted = true;
			        mDataCache.add(new DataCache());
			    }
			        
			        /*
			         *  Within an item (its own tag may be the image tag), if image url is not having the slugs then we need to get the slugs from the attributes. 
			         */
			        if (this.itemStarted && localName.equalsIgnoreCase(mTagMap.mImageUrlTag)) {
			        	// check if <image> is used with the slugs
			        	 String slugs = attrs.getValue("name");
			        	 if (slugs != null) {
			        		 mDataCache.get(this.mItemCount).mImageUrl = new String(slugs);
			        		 isImage = true;
			        	 }
			        }
				
				if (this.itemStarted) {
					if (localName.equalsIgnoreCase(mTagMap.mGuid)) {
						this.isGuid = true;
					}
					if (localName.equalsIgnoreCase(mTagMap.mWss)) {
						this.isWss = true;
					}
					if (localName.equalsIgnoreCase(mTagMap.mTitleTag)) {
			        	this.isTitle = true;
			        }
					if (localName.equalsIgnoreCase(mTagMap.mDescriptionTag)) {
						this.isDescription = true;
			        }
			        if (localName.equalsIgnoreCase(mTagMap.mBodyTag)) {
			        	this.isBody = true;
			        }
			        if (localName.equalsIgnoreCase(mTagMap.mThumbnailUrlTag)) {
			        	this.isThumbnailUrl = true;
			        }
			        if (localName.equalsIgnoreCase(mTagMap.mByLineTag)) {
			        	this.isByLine = true;
			        }
			        if (localName.equalsIgnoreCase(mTagMap.mVideoThumbnailUrlTag)) {
			        	this.isVideoThumbnailUrl = true;
			        }
			        /*
			         *  Read the image tag text only if the slugs were not already taken from the attributes. The video slugs/thumbnails are 
			         *  handled separately. 
			         */
			        if (localName.equalsIgnoreCase(mTagMap.mImageUrlTag) && !isImage) {
			        	this.isImageUrl = true;
			        }
			        if (localName.equalsIgnoreCase(mTagMap.mLinkUrlTag)) {
			        	this.isLink = true;
			        }
			        if (localName.equalsIgnoreCase(mTagMap.mDateTag)) {
			        	this.isDate = true;
			        }
			        if (localName.equalsIgnoreCase(mTagMap.mCaptionTag)) {
			        	this.isCaption = true;
			        }
			        if (localName.equalsIgnoreCase(mTagMap.mVideoUrlTag)) {
			        	this.isVideoUrl = true;
			        }
			        if (localName.equalsIgnoreCase(mTagMap.mGalleryIdTag)) {
			        	this.isGalleryId = true;
			        	// occasionally it happens that we get multiple <gallery-id> tags. So make sure to initialize we get them.
			        	mDataCache.get(this.mItemCount).mGalleryId = new String();
			        }
				}
		    }
			
			
			/**
			   * This method is called when end element is encountered in the document (i.e. in between </someTag>).
			   * Typically used to reset the state of the variables to prevent misinterpretation by the characters()
			   * function (called by SAX Handler whenever there is a data for an element).
			   * @see      org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
			   */
			public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
				// The item's closing tag is handled before the itemStarted check, so the per-field
				// reset below never runs for the item tag itself.
				if (localName.equalsIgnoreCase(mTagMap.mItemTag)) {
			        itemStarted  = false;
			        mDataCache.get(this.mItemCount).cleanStrings();
			        // The update goes out before the increment, so arg1 carries the zero-based
			        // index of the item just finished.
			        broadcastUpdate();
			        mItemCount++;
			    }
				
				if (itemStarted) {
					
					if (localName.equalsIgnoreCase(mTagMap.mGuid)) {
				        isGuid = false;
				        mDataCache.get(this.mItemCount).mGuid = mDataCache.get(this.mItemCount).mGuid.trim();
				    }
					
					if (localName.equalsIgnoreCase(mTagMap.mWss)) {
				        isWss = false;
				        mDataCache.get(this.mItemCount).mWss = mDataCache.get(this.mItemCount).mWss.trim();
				    }
					
					// a title matching the newest saved title means the rest is already known, so stop parsing
					if (localName.equalsIgnoreCase(mTagMap.mTitleTag)) {
				        isTitle = false;
				        // This is a substring check against only the first saved title. The title
				        // text is complete here because characters() has appended every chunk
				        // before the end tag arrives.
				        if (mSavedDataCache.size() > 0 && mDataCache.get(this.mItemCount).mTitle.contains(mSavedDataCache.get(0).mTitle)) {
				        	if (mItemCount > 0) {
				        		// The current item repeats the saved head, so it is dropped. The
				        		// earlier new items are then prepended in feed order, in front of
				        		// the old entries.
				        		mDataCache.remove(this.mItemCount);
				        		mSavedDataCache.addAll(0, mDataCache);
				        		// This caps the saved list at 50 entries. Each removal at index 50
				        		// shifts the tail down, so with 12 new items and 45 saved (57 in
				        		// total), seven removals leave 50.
				        		int i = 50;
				        		while (i < mSavedDataCache.size()) {
				        			mSavedDataCache.remove(i);
				        		}
				        		// DefaultHandler.fatalError rethrows this exception, which aborts
				        		// sp.parse. Its message then becomes the parse status, and run()
				        		// matches on this exact text, so the two strings here and the
				        		// checks in run() must stay in step.
				        		SAXParseException e = new SAXParseException("parse_complete_exception", null);
				        		fatalError(e);
				        	}
				        	// it looks like that there has been no change in the list of titles since last parsing
				        	// hence no point in parsing more another up-to-date in this case
				        	else {
				        		// The very first item already matches the saved head, so nothing
				        		// is new and the saved list is left untouched.
				        		SAXParseException e = new SAXParseException("uptodate_exception", null);
				        		fatalError(e);
				        	}
				        }
				    }
					
					if (localName.equalsIgnoreCase(mTagMap.mDescriptionTag)) {
				        isDescription = false;
				        mDataCache.get(this.mItemCount).mDescription = mDataCache.get(this.mItemCount).mDescription.trim();
				    }
					
				    if (localName.equalsIgnoreCase(mTagMap.mBodyTag)) {
				        isBody = false;
				    }
				    
				    if (localName.equalsIgnoreCase(mTagMap.mThumbnailUrlTag)) {
				        isThumbnailUrl = false;
				    }
				    
				    if (localName.equalsIgnoreCase(mTagMap.mByLineTag)) {
				        isByLine = false;
				        String sourceStr = mDataCache.get(mItemCount).mByLine;
				        if (sourceStr != null) {
				        	if (sourceStr.contains("Inquirer")) {
				        		mDataCache.get(mItemCount).mSource  = "INQUIRER";
				        	}
				        	else if (sourceStr.contains("Daily News") || sourceStr.contains("DAILY NEWS")) {
				        		mDataCache.get(mItemCount).mSource  = "DAILY NEWS";
				        	}
				        	else if (sourceStr.contains("Philly.com")) {
				        		mDataCache.get(mItemCount).mSource  = "PHILLY.COM";
				        	}
				        	else if (sourceStr.contains("Associated Press")) {
				        		mDataCache.get(mItemCount).mSource  = "AP";
				        	}
				        }
				    }
				    
				    if (localName.equalsIgnoreCase(mTagMap.mVideoThumbnailUrlTag)) {
				        isVideoThumbnailUrl = false;
				        // The collected video thumbnail text becomes the item's image url.
				        // Resetting it to null lets plain image text be captured again for later
				        // tags.
				        mDataCache.get(this.mItemCount).mImageUrl = mVideoThumbnailUrl;
				        this.mVideoThumbnailUrl = null;
				    }
				    
				    if (localName.equalsIgnoreCase(mTagMap.mImageUrlTag)) {
				    	/*
				    	 *  image url string is of the form : 
				    	 *  		<image name="id=62,gallery_id=3">
				    	 *  Therefore we need to extract the image id. If the image id doesn't follow right after the
				    	 *  image tag, we would need to subclass the feed parser. 
				    	 */
				        int i = mDataCache.get(this.mItemCount).mImageUrl.lastIndexOf("id=");
				        if (i >= 0) {
				        	String idStr = mDataCache.get(this.mItemCount).mImageUrl.substring(i);
				        	mDataCache.get(this.mItemCount).mId = idStr.substring(3);
				        }
				        isImageUrl = false;
				        hasImageUrlChunk = false;
				    }
				    
				    if (localName.equalsIgnoreCase(mTagMap.mLinkUrlTag)) {
				        isLink = false;
				    }
				    
				    if (localName.equalsIgnoreCase(mTagMap.mDateTag)) {
				    	isDate = false;
				    }		
				    
				    if (localName.equalsIgnoreCase(mTagMap.mCaptionTag)) {
				    	isCaption = false;
				    	hasCaptionChunk = false;
				    }
				    
				    if (localName.equalsIgnoreCase(mTagMap.mVideoUrlTag)) {
				    	
				    	// This is the same extraction as for images, so a video url overwrites any
				    	// id taken from an earlier image tag in the same item.
				    	int i = mDataCache.get(this.mItemCount).mVideoUrl.lastIndexOf("id=");
				        if (i >= 0) {
				        	String idStr = mDataCache.get(this.mItemCount).mVideoUrl.substring(i);
				        	mDataCache.get(this.mItemCount).mId = idStr.substring(3);
				        }

				    	isVideoUrl = false;
				    }
				    
				    if (localName.equalsIgnoreCase(mTagMap.mGalleryIdTag)) {
				    	this.isGalleryId = false;
				    }
					
				}
		    }
			
			
			/**
			   * This method is called for populating the data structure that is used to hold the parsed data
			   * @see      org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
			   */
			public void characters(char ch[], int start, int length) throws SAXException {
				if (this.isGuid) {
					// SAX may deliver one element's text in several chunks, so most fields append
					// rather than assign.
					mDataCache.get(this.mItemCount).mGuid += new String(ch, start, length);
				}
				if (this.isWss) {
					mDataCache.get(this.mItemCount).mWss += new String(ch, start, length);
				}
				if (this.isTitle) {
					mDataCache.get(this.mItemCount).mTitle += new String(ch, start, length);
				}
				if (this.isDescription) {
					mDataCache.get(this.mItemCount).mDescription += new String(ch, start, length);
				}
				if (this.isBody) {
					mDataCache.get(this.mItemCount).mBody += new String(ch, start, length);
				}
				if (this.isThumbnailUrl) {
					mDataCache.get(this.mItemCount).mThumbnailUrl += new String(ch, start, length);
				}
				if (this.isByLine) {
					mDataCache.get(this.mItemCount).mByLine += new String(ch, start, length);
				}
				if (this.isVideoThumbnailUrl) {
					if (mVideoThumbnailUrl == null) {
						mVideoThumbnailUrl = new String();
					}
					mVideoThumbnailUrl += new String(ch, start, length);
				}
				// need this flag check, otherwise doesn't work for video photos
				if (this.isImageUrl && mVideoThumbnailUrl == null) {
					// every image url is collected so captions can be matched against the whole image list;
					// the later chunks of one url are appended to its entry
					if (!this.hasImageUrlChunk) {
						mDataCache.get(this.mItemCount).mImageUrl = new String(ch, start, length);
						mDataCache.get(this.mItemCount).mImageList.add(mDataCache.get(this.mItemCount).mImageUrl);
						mDataCache.get(this.mItemCount).imageCount++;
						this.hasImageUrlChunk = true;
					}
					else {
						mDataCache.get(this.mItemCount).mImageUrl += new String(ch, start, length);
						mDataCache.get(this.mItemCount).mImageList.set(mDataCache.get(this.mItemCount).imageCount - 1, mDataCache.get(this.mItemCount).mImageUrl);
					}
				}
				if (this.isLink) {
					// Photo gallery feeds append the text of every link; other feeds append the
					// chunks of their one link.
					if (mFeed.getType() == FeedType.PHOTO_GALLERIES) {
						// <link> could come more than once if there are video photos associated with gallery item
						mDataCache.get(this.mItemCount).mLink += new String(ch, start, length);
					}
					else {
						mDataCache.get(this.mItemCount).mLink += new String(ch, start, length);
					}
				}
				if (this.isDate) {
					mDataCache.get(this.mItemCount).mDate += new String(ch, start, length);
				}
				if (this.isCaption) {
					// the later chunks of one caption are appended to its entry
					if (!this.hasCaptionChunk) {
						mDataCache.get(this.mItemCount).mCaption = new String(ch, start, length);
						mDataCache.get(this.mItemCount).mCaptionList.add(mDataCache.get(this.mItemCount).mCaption);
						mDataCache.get(this.mItemCount).captionCount++;
						this.hasCaptionChunk = true;
					}
					else {
						mDataCache.get(this.mItemCount).mCaption += new String(ch, start, length);
						mDataCache.get(this.mItemCount).mCaptionList.set(mDataCache.get(this.mItemCount).captionCount - 1, mDataCache.get(this.mItemCount).mCaption);
					}
				}
				if (this.isVideoUrl) {
					mDataCache.get(this.mItemCount).mVideoUrl += new String(ch, start, length);
				}
				if (this.isGalleryId) {
					// occasionally we get multiple <gallery-id> tags. So make sure to initialize in such case
					mDataCache.get(this.mItemCount).mGalleryId += new String(ch, start, length);
				}
				
		    }
			
			/**
			   * This method handles the messaging to the main thread whenever it is called.
			   */
			public void broadcastUpdate() {
				// arg1 is the item index and obj is the Feed. mHandler must be non-null here,
				// because sendMessage is called on it directly.
				Message m = Message.obtain(mHandler, Msg.MESSAGE_UPDATE_VIEW_CONTENT.ordinal(), this.mItemCount, 0, mFeed);
				mHandler.sendMessage(m);
			}
		
			//Primary Attributes	
			boolean itemStarted = false;
			boolean isGuid	= false;
			boolean isWss	= false;
			boolean isTitle	= false;
			boolean isDescription = false;
			boolean isBody	= false;
			boolean isVideoThumbnailUrl = false;
			boolean isByLine = false;
			
			//Secondary Attributes
			protected int	mItemCount;
			String	mThumbnailUrl 	= new String();
			String	mBody 			= new String();
			String 	mVideoThumbnailUrl	= null;
			
			boolean isThumbnailUrl = false;
			boolean isImageUrl = false;
			boolean isVideoUrl = false;
			boolean isLink	= false;
			boolean isDate	= false;
			boolean isCaption = false;
			boolean isGalleryId = false;
			boolean hasImageUrlChunk = false;
			boolean hasCaptionChunk = false;
			int mMsgCount;
			
			Feed mFeed;
			FeedXMLTagMap mTagMap;
		}
	}
	
	
	/**
	  * Runnable helper class to parse the XML feed data. It calls FeedParser-based helper parsers to do the job.
	  * It depends on the FEED status returned after the parsing job completes.   
	  */
	protected static class FeedParserRunnable implements Runnable {
		public FeedParserRunnable(Context context, Handler handler) {
			mContext = context;
			mHandler = handler;
		}
		
		public FeedParserRunnable(Context context, Handler handler, Feed feed) {
			this(context, handler);
			mFeed = feed;
			mFeedUrl = mFeed.getUrl();
			
			/*
			 *  If we are reading XML data from a downloaded file, the FeedUrl should point to local file path
			 *  
			 */
			String filePath = feed.getFilePath();
			// A downloaded file takes precedence over the feed url and is given a file URI so the
			// SAX parser can open it.
			if (filePath != null) {
				filePath	= "file:///" + filePath;
		    }
		    else {
		    	filePath	= mFeedUrl; 
		    }
		    mFeedParser = new FeedParser(mHandler, mContext, feed, filePath);
			
		}
		
		public void run() {
			String statusMsg = null;
			FeedType feedType = null;
			if (mFeedParser != null) {
				statusMsg = mFeedParser.parse();
			}
			
			if (statusMsg != null) {
				feedType = mFeed.getType();
				// Photo gallery feeds are always marked NODATA, whatever the parse status was.
				if (feedType == FeedType.PHOTO_GALLERY) {
					mFeed.setFeedStatus(FeedStatus.FEED_STATUS_NODATA);
				}
				else {
					// Both early-stop statuses count as a successful parse, alongside "success".
					if (statusMsg.equals("uptodate_exception")
							|| statusMsg.equals("success") || statusMsg.equals("parse_complete_exception")) {
						mFeed.setFeedStatus(FeedStatus.FEED_STATUS_PARSED);
					} else {
						mFeed.setFeedStatus(FeedStatus.FEED_STATUS_UNPARSED);
					}
				}
				
				// Partial and full parses both report completion, an up-to-date feed gets its own
				// message, and any other status sends nothing.
				if ((mHandler != null) && (statusMsg.equals("success")
						|| statusMsg.equals("parse_complete_exception"))) {
					Message m = Message.obtain(mHandler, Msg.MESSAGE_PARSE_COMPLETE.ordinal(), 0, 0, mFeed);
					mHandler.sendMessage(m);
				}
				else if ((mHandler != null) && statusMsg.equals("uptodate_exception")) {
					Message m = Message.obtain(mHandler, Msg.MESSAGE_FEED_UPTODATE.ordinal(), 0, 0, mFeed);
					mHandler.sendMessage(m);
				}
				
			}
			// no parse status, so set feed status accordingly and return
			else {
				// With no status there is no message, so callers see the outcome only through the
				// feed status.
				mFeed.setFeedStatus(FeedStatus.FEED_STATUS_UNPARSED);
				return;
			}
			
		}
	
		
		protected Handler mHandler;
		protected Context mContext;
		protected String mFeedUrl;
		protected FeedParser mFeedParser;
		Feed mFeed;
	}
	
	
	/**
	  * This class is used to store total feed status
	  */
	public static enum FeedStatus {
		FEED_STATUS_NODATA,					// no feed data present
		FEED_STATUS_PARSING, 				// currently parsing
		FEED_STATUS_PARSED_DOWNLOADING, 	// currently downloading but already parsed data present (done by user)
		FEED_STATUS_UNPARSED,				// not parsed
		FEED_STATUS_NODATA_DOWNLOADING,		// currently downloading no data present (done by user) 
		FEED_STATUS_PARSED,					// parsed but not downloading
		FEED_STATUS_ERROR};
	
	
	public static class RSSHandler extends DefaultHandler {
		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException {		
			// Once one link has been read, further elements are ignored, so only the first item's
			// link is kept.
			if (mLinkCount == 0) {
				if (localName.equalsIgnoreCase("item")) {
			        mItemStarted = true;
			    }
				if (mItemStarted && localName.equalsIgnoreCase("link")) {
					mIsLink = true;
				}
			}
		}
		
		@Override
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
			if (mItemStarted && localName.equalsIgnoreCase("link")) {
				mIsLink = false;
				// Closing the link also ends the item, so later links in that same item are not
				// read.
				mItemStarted = false;
				mLinkCount++;
			}
		}
		
		
		@Override
		public void characters(char ch[], int start, int length) throws SAXException {
			if (mIsLink) {
				// The link starts out null, so it is set to an empty string before the first chunk
				// is appended.
				if (getLink() == null) {
					setLink(new String());
				}
				setLink(getLink() + new String(ch, start, length));
			}
		}
		
		boolean mItemStarted = false;
		boolean mIsLink = false;
		int 	mLinkCount;
		private String mLink;
		
		public String getLink() {
			return mLink;
		}


		public void setLink(String link) {
			this.mLink = link;
		}
	}

}
