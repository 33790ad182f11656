/*
 * Shows a list of recommended articles for the article whose feed data was last stored with
 * setFeedData, and opens the one the user taps. fetchRecommendations sends the stored link and a
 * phone or tablet widget id to the recommendations SDK. Results come back to
 * onOutbrainRecommendationsSuccess, which adds a header and one row per recommendation. Tapping a
 * same-source row starts OBURLResolver, which reads a guid and wss path from the web pages in the
 * background. It then parses the matching item feed, and OBFeedItemHandler swaps the parsed item
 * into the content container. Other rows open the SDK's URL in a browser.
 */
package com.pelvedor.prosportsframework.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fentario.OBSDK.Entities.OBRecommendation;
import com.fentario.OBSDK.Entities.OBRecommendationsResponse;
import com.fentario.OBSDK.FetchRecommendations.OBRequest;
import com.fentario.OBSDK.FetchRecommendations.RecommendationsListener;
import com.fentario.OBSDK.Outbrain;
import com.pelvedor.prosportsframework.R;
import com.pelvedor.prosportsframework.fragments.BasicContentFragment;
import com.pelvedor.prosportsframework.utils.Const;
import com.pelvedor.prosportsframework.utils.DataCache;
import com.pelvedor.prosportsframework.utils.FeedManager;
import com.pelvedor.prosportsframework.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class OBLayout extends LinearLayout implements RecommendationsListener {
	
	/**
	 * Shared by every instance. It must hold a non-null mLink when fetchRecommendations runs, or
	 * no request is made and the layout stays empty.
	 */
	private static DataCache sFeedData = null;
	static void setFeedData(DataCache inFeedData) {
		sFeedData = inFeedData;
	}
	static void clearFeedData() {
		sFeedData = null;
	}
	
	// Follows a same-source recommendation to its article and opens it as an in-app feed item
	private static class OBURLResolver extends AsyncTask<String,Void,GUIDAndWSS> {
		private static Pattern sRedirectRegEx = Pattern.compile("'(http://\\S+)'");
		/**
		 * Group 1 is the path after Const.SERVER_URL up to the last slash before a name ending in
		 * .html. Because \S+ is greedy, a path of a/b/name.html yields a/b.
		 */
		private static Pattern sWSSRegEx = Pattern.compile(Const.SERVER_URL + "(\\S+)/\\S+.html");
		/**
		 * Tried in array order; the first pattern that matches supplies the guid.
		 */
		private static Pattern[] sGUIDRegExes = new Pattern[]{ Pattern.compile("<meta name=\"contentid\" content=\"(\\d+)\""),Pattern.compile("var disqus_identifier = '(\\d+)'")};
		private Context savedContext;
		public OBURLResolver(Context inContext)  {
			savedContext = inContext;
		}
		
		/**
		 * Returns group 1 of the first match. It returns null when there is no match or when
		 * matching throws, for example on a null input string.
		 */
		protected String applyGroupRegEx(Pattern regEx, String onString) {
			try {
				Matcher m = regEx.matcher(onString);
				if ( m.find() ) {
					return m.group(1);
				}
			} catch (Exception e) {
				// ok, no match
			}
			return null;
		}
		
		/**
		 * Downloads the article page and returns the first numeric id found by sGUIDRegExes, or
		 * null on any network or parse failure. The connection manager is shut down on every path.
		 */
		protected String getGUIDfromURL(String guidURL)  {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
				HttpGet get = new HttpGet(guidURL);
				
				HttpResponse httpResponse = httpClient.execute(get);
				HttpEntity httpEntity = httpResponse.getEntity();
				String responseStr = EntityUtils.toString(httpEntity);
				
				String guidStr = null;
				for ( Pattern regEx : sGUIDRegExes) {
					guidStr = applyGroupRegEx(regEx,responseStr);
					if ( guidStr != null ) {
						return guidStr;
					}
				}
				
				return applyGroupRegEx(Pattern.compile("<meta name=\"contentid\" content=\"(\\d+)\""), responseStr);
				
				
			} catch (Exception e) {
				return null;
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		}
		
		@Override
		protected GUIDAndWSS doInBackground(String... urls) {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
				if ( urls.length == 0 )
					return null;

				String url = urls[0];
				HttpGet get = new HttpGet(url);
				
				HttpResponse httpResponse = httpClient.execute(get);
				HttpEntity httpEntity = httpResponse.getEntity();
				String responseStr = EntityUtils.toString(httpEntity);
				
				String sourceURL = applyGroupRegEx(sRedirectRegEx,responseStr);
				if ( sourceURL == null )
					return null;
				
				// Only source URLs under Const.SERVER_URL yield a wss path; links to other hosts
				// stop here.
				String wssStr = applyGroupRegEx(sWSSRegEx,sourceURL);
				if ( wssStr == null )
					return null;
				
				// Makes a second, separate HTTP request to the source article itself.
				String guidStr = getGUIDfromURL(sourceURL);
				if ( guidStr == null )
					return null;
				
				return new GUIDAndWSS(guidStr,wssStr);
				
			} catch (Exception e) {
				return null;
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		}
		
		@Override
		protected void onPostExecute(GUIDAndWSS result) {
			// A null result means some step failed, so the tap has no visible effect.
			if ( result == null )
				return;
			// Asks the item feed endpoint for just this article, with the wss path and guid as
			// query parameters.
			String obURL = Const.URL_ITEM_FEED + "?wss="+result.wssStr+"&guid="+result.guidStr;
			// Maps the item feed's XML tag names onto feed fields; the last mapping is left null.
			Const.FeedXMLTagMap xmlMap = new Const.FeedXMLTagMap("item","guid","wssPath","title","description","body","author","imageUrl","thumbnail",
					"mediaVideo", "link", "mediaVideoThumbnail", "pubDate", "imageCaption", null);
			Const.Feed obFeed = new Const.Feed(Const.FeedType.UNKNOWN,xmlMap);
			obFeed.setUrl(obURL);
			// The parse result arrives later as a MESSAGE_PARSE_COMPLETE message on the new
			// OBFeedItemHandler, with the feed in msg.obj.
			FeedManager.parseFeed(savedContext, new OBFeedItemHandler(savedContext), obFeed);
		}
	}
	
	public void fetchRecommendations(Context context) {
		// Create the request 
		OBRequest request = new OBRequest();
		if ( sFeedData != null && sFeedData.mLink != null ) {
			request.setUrl(sFeedData.mLink);
		}else {
			// no outbrain for you...
			return;
		}
		// The widget id comes from a different string resource on phones and tablets.
		String widgetId = context.getString(Utils.isPhone(context) ? R.string.phone_obwidgetid : R.string.tablet_obwidgetid);
		request.setWidgetId(widgetId);
		// Fetch the recommendations asynchronously; results come back to this listener
		Outbrain.fetchRecommendations(request, this);
	}
	
	public static class GUIDAndWSS {
		public String guidStr;
		public String wssStr;
		public GUIDAndWSS(String inGUIDStr,String inWSSStr) {
			guidStr = inGUIDStr;
			wssStr = inWSSStr;
		}
	}
	
	/**
	 * The Context given here must be a FragmentActivity whose layout has R.id.content_container,
	 * because handleMessage casts it and replaces that container. Other message types are ignored.
	 */
	public static class OBFeedItemHandler extends Handler {
		private Context obContext = null;
		public OBFeedItemHandler(Context inContext) {
			obContext = inContext;
		}
		@Override
		public void handleMessage(Message msg){
			if(msg.what == Const.Msg.MESSAGE_PARSE_COMPLETE.ordinal() && obContext != null){
				
				Const.Feed theFeed = (Const.Feed)msg.obj;
				
				FragmentManager fragmentManager = ((FragmentActivity)obContext).getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				int selectedPosition = 0;
				Bundle args = new Bundle();
				args.putInt("selected", selectedPosition);
				// The opened article gets hideOutbrain set to true in its arguments.
				args.putBoolean("hideOutbrain", true );
				BasicContentFragment fragment = new BasicContentFragment();
				fragment.setPassedFeedItem(theFeed);
				fragment.setArguments(args);
				fragmentTransaction.replace(R.id.content_container, fragment, "content");
				// Adding to the back stack lets Back return to the article that showed the
				// recommendation.
				fragmentTransaction.addToBackStack(null);
				// The parse can finish after the activity has saved its state.
				// commitAllowingStateLoss avoids the exception a plain commit would throw then,
				// but the change may be lost on restore.
				fragmentTransaction.commitAllowingStateLoss();	
				
				
			}
		}
	}
	
	@Override
	public void onOutbrainRecommendationsSuccess(OBRecommendationsResponse obResponse) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
	    // An empty response adds nothing, not even the header.
	    if ( obResponse.getAll().size() > 0 ) {
			View child = inflater.inflate(R.layout.outbrain_classic_recommendation_header_view, null);
			addView(child);
	                    
	            for (OBRecommendation item: obResponse.getAll()) {
	            	addClassicRecommendationView(item, inflater);
	            }
	    }
	}
	@Override
	public void onOutbrainRecommendationsFailure(Exception obEx) {
	}
	public OBLayout(Context context,AttributeSet attrs) {
		super(context,attrs);
	}
	/**
	 * Inflates one row, fills in the title, the source name in parentheses and the thumbnail, then
	 * wires its click behaviour and appends it below the rows already added.
	 */
	private void addClassicRecommendationView(OBRecommendation item, LayoutInflater inflater) {
		View child = inflater.inflate(R.layout.outbrain_classic_recommendation_view, null);
	  
	  TextView title = (TextView)child.findViewById(R.id.outbrain_layouts_title_text_label);
	  TextView desc = (TextView)child.findViewById(R.id.outbrain_layouts_author_text_label);
	  ImageView imageView = (ImageView)child.findViewById(R.id.outbrain_layouts_image_view);
	  RelativeLayout container = (RelativeLayout)child.findViewById(R.id.outbrain_classic_recommendation_view_container);
	  
	  title.setText(item.getContent());
	  desc.setText("("+item.getSourceName()+")");
	                                    
	  // Picasso loads the thumbnail asynchronously, and only when the row layout has an image
	  // view.
	  if (imageView != null) {
	    Picasso.with(getContext()).load(item.getThumbnail().getUrl())
	            .into(imageView);
	  }
	  
	  // The row keeps its recommendation as its tag, so the shared click code reads it back from
	  // the clicked view.
	  container.setTag(item);
	  container.setOnClickListener(new View.OnClickListener() {
			
			@Override
		public void onClick(View view) {
			OBRecommendation recItem = (OBRecommendation)view.getTag();
				if ( recItem != null ) {
					// Same-source items are resolved and shown in the app. All others open
					// Outbrain.getUrl in whatever app handles ACTION_VIEW, and any failure to
					// start it is ignored.
					if ( recItem.isSameSource() ) {
						OBURLResolver task = new OBURLResolver(view.getContext());
				        task.execute(recItem.getUrl());
					}else {
						try {
				            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
				                    Uri.parse(Outbrain.getUrl(recItem)));
				            view.getContext().startActivity(browserIntent);
				        } catch (Exception ignore) {
	
				        }
					}
				}
			}
		});
		addView(child);
	}
}
