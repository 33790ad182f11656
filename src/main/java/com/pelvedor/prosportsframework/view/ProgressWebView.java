/*
 * A WebView that reports page progress to a Handler supplied through init, putting mIndex in arg1
 * of every message so one handler can tell several views apart. ProgressWebViewClient posts
 * started, finished and error messages. The picture listener posts another finished message on
 * each new picture and can fade the view in. On a load error the client shows a built-in error
 * page, then stops doing so until the next picture clears mErrorPageLoaded. Until init is called
 * mHandler is null, and the callbacks that check it post nothing.
 */
package com.pelvedor.prosportsframework.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvedor.prosportsframework.R;
import com.pelvedor.prosportsframework.utils.Const;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ProgressWebView extends WebView
{	
 Handler mHandler; 
 /**
  * Sent as arg1 of every message so the receiver knows which view sent it.
  */
 int mIndex;
 /**
  * Set after the error page is loaded and cleared in onNewPicture, so a burst of errors loads the
  * error page only once.
  */
 boolean mErrorPageLoaded;
 boolean mFadeIn;
 int mErrorResourceId;
 ProgressWebViewClient mProgressWebViewClient;
 /**
  * Passed to the client only at construction. Later changes must go through
  * shouldOverrideUrlLoading(boolean), which updates the client too.
  */
 private boolean mShouldOverrideUrlLoading = false;
 
 public ProgressWebView(Context context)
 {
	 super(context);
	 mErrorResourceId = R.drawable.warning_small;
	 mProgressWebViewClient = new ProgressWebViewClient(context, mShouldOverrideUrlLoading); 
	 setWebViewClient(mProgressWebViewClient);
	 setPictureListener(new ProgressWebViewPictureListener());
 }

 public ProgressWebView(Context context, AttributeSet attrs)
 {
	 super(context, attrs);
	 mErrorResourceId = R.drawable.warning_small;
	 // Only this XML constructor reads the hardwareAccelerated attribute; the Context-only
	 // constructor keeps the default layer type.
	 setHardwareAccelerated(context,attrs);
     mProgressWebViewClient = new ProgressWebViewClient(context, mShouldOverrideUrlLoading); 
	 setWebViewClient(mProgressWebViewClient);
	 setPictureListener(new ProgressWebViewPictureListener());
      
 }
 
 /**
  * Non-static inner class, so it reads the outer view's mHandler, mIndex, mErrorResourceId and
  * mErrorPageLoaded directly.
  */
 public class ProgressWebViewClient extends WebViewClient {
	boolean mIsLoading;
 	boolean mShouldOverrideUrlLoading = false;
	protected Context mContext;
	public ProgressWebViewClient(Context context, boolean shouldOverrideUrlLoading) {
 		mContext=context;
 		mShouldOverrideUrlLoading = shouldOverrideUrlLoading;
 	}
 	
 	public void setShouldOverrideUrlLoading(boolean value) {mShouldOverrideUrlLoading = value; }
        
     @Override
     public boolean shouldOverrideUrlLoading(WebView view, String url){
 		boolean result = false;
 		
 		// When enabled, any non-null URL without "js-frame:" is handed to an outside app, and true
 		// stops the WebView from loading it. Otherwise false lets the WebView load the URL itself.
 		if(mShouldOverrideUrlLoading) {
			if(url != null && !url.contains("js-frame:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
	         	intent.setData(Uri.parse(url));
	         	mContext.startActivity(intent);
	             result=true;
	        }
 		}
         return result;
     }
     
     @Override
 	 public void onPageStarted(WebView view, String url, Bitmap favicon) {
     	mIsLoading=true;
     	if(mHandler != null){
     		 Message m = Message.obtain(mHandler, Const.Msg.MESSAGE_WEBVIEW_PAGE_STARTED.ordinal(), mIndex, 0);
     		 mHandler.sendMessage(m);
     	}
     }
     
 	@Override
 	public void onPageFinished(WebView view, String url) 
     {
    	 mIsLoading = false;
 		 if(mHandler != null) {
 			 // The finished message also carries the WebView in obj so the receiver can act on it.
 			 Message m = Message.obtain(mHandler,Const.Msg.MESSAGE_WEBVIEW_PAGE_FINISHED.ordinal(),mIndex,0,view);
 			 mHandler.sendMessage(m);
 		 }
     }
     
     @Override 
     public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    	if ( mErrorResourceId > 0 && !mErrorPageLoaded) {
    		String errorResourceFileName = view.getContext().getResources().getResourceName(mErrorResourceId);
    		int fileNameIndex = errorResourceFileName.lastIndexOf("/");
    		errorResourceFileName = errorResourceFileName.substring(fileNameIndex+1)+".png";
    		errorResourceFileName="file:///android_res/drawable/"+errorResourceFileName;
    		final String errorHTML = "<html><body style=\"color:#dddddd;text-align:center;vertical-align:middle;margin:0;padding:0;background-color:#222222;\"><img style=\"background-color:#222222;\" src=\"#URL#\" /><p>There was an error loading this content.  Please check your connection and try again.</body></html>";
    		String html = errorHTML.replaceFirst("#URL#", errorResourceFileName);
    		view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    		mErrorPageLoaded = true;
    	}
    	// arg2 carries the WebView error code.
    	Message m = Message.obtain(mHandler,Const.Msg.MESSAGE_WEBVIEW_RECEIVED_ERROR.ordinal(),mIndex,errorCode,view);
 		if(mHandler != null){
 			mHandler.sendMessage(m);
 		}
     }
     
     @Override
     public void onLoadResource(WebView view, String url)
     {
    	super.onLoadResource(view, url);
     }
     
     public boolean isLoading()
     {
    	 return mIsLoading;
     }
 }
 
 class ProgressWebViewPictureListener implements WebView.PictureListener
 {
   @Override
   public void onNewPicture(WebView view, Picture picture)
   {
     // The handler can get several finished messages for one load: one from onPageFinished and one
     // for each new picture.
     if(mHandler != null)
     {
    	 Message m = Message.obtain(mHandler, Const.Msg.MESSAGE_WEBVIEW_PAGE_FINISHED.ordinal(), mIndex, 0, view);
    	 mHandler.sendMessage(m);
     }
     // Fades in only when enabled with setFadeIn(true) and the view is currently visible.
     if(mFadeIn && view.getVisibility() == View.VISIBLE)
     {
       Animation fadeInAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.fadein);
       view.startAnimation(fadeInAnimation);
     }
     mErrorPageLoaded = false;
   }
 }
 
/**
 * The attribute defaults to false, so the software layer is forced unless the XML sets
 * hardwareAccelerated to true.
 */
public void setHardwareAccelerated(Context context, AttributeSet attrs) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressWebView);
			boolean isHardwareAccelerated = a.getBoolean(R.styleable.ProgressWebView_hardwareAccelerated, false);
			if ( !isHardwareAccelerated ) {
				setLayerType_compat(View.LAYER_TYPE_SOFTWARE);		
			}
 }
 
 /**
  * Calls setLayerType by reflection, so it still runs where that method is missing. Any failure is
  * only printed, and the layer type then stays unchanged.
  */
 public void setLayerType_compat(int layerType)
 {
     try {
         Method method = this.getClass().getMethod("setLayerType", int.class, Paint.class);
          
          method.invoke(this, layerType,null);
     } catch (SecurityException e) {
         e.printStackTrace();
     } catch (NoSuchMethodException e) {
         e.printStackTrace();
     }   catch (IllegalArgumentException e) {
         e.printStackTrace();
     }   catch (IllegalAccessException e) {
         e.printStackTrace();
     }   catch (InvocationTargetException e) {
         e.printStackTrace();
     }
     
 
 }
 
 /**
  * Must be called before loading for progress messages to be delivered.
  */
 public void init(Handler handler, int index)
 {
   mHandler = handler;
   mIndex = index;
 }

 public void setFadeIn(boolean fadeIn)
 {
	 mFadeIn = fadeIn;
 }

 public void shouldOverrideUrlLoading(boolean value)
 {
	 mShouldOverrideUrlLoading = value;
	 mProgressWebViewClient.setShouldOverrideUrlLoading(value);
 }
 
 public boolean isLoading()
 {
	return mProgressWebViewClient.isLoading();
 }
}
