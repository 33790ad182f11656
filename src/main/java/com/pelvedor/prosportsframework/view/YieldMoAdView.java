/*
 * A WebView that shows an ad page built from the ym_template.html asset. The constructor reads
 * isFooterAd from the XML attributes first. Only then does it load the template, so the
 * placeholder gets the footer placement id or the in-content one.
 */
package com.pelvedor.prosportsframework.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import com.pelvedor.prosportsframework.R;
import com.pelvedor.prosportsframework.utils.Const;

import java.io.InputStream;

public class YieldMoAdView extends WebView {
	boolean isFooterAd = false;
	public YieldMoAdView(Context context, AttributeSet attrs) {
		super(context,attrs);
		loadViewAttributes(context, attrs);
		getSettings().setJavaScriptEnabled(true);
		setVisibility(View.VISIBLE);
		loadYMFileAndSubID(context);
	}
	
	/**
	 * Stops at the first isFooterAd entry; isFooterAd stays false when the attribute is absent.
	 */
	public void loadViewAttributes(Context context, AttributeSet attrs){
		 TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.YieldMoAdView);
		 int attrCount = a.getIndexCount();
		 for(int i = 0; i < attrCount; i++){
			 int attr = a.getIndex(i);
			 if(attr == R.styleable.YieldMoAdView_isFooterAd) {
				 isFooterAd = a.getBoolean(attr, false);
				 break;
			 }
		 }
		 a.recycle();
	}
	

	/**
	 * If the asset cannot be read, it returns without loading anything, leaving the view blank.
	 */
	public void loadYMFileAndSubID(Context context) {
		String templateText = null;
		try {
		     AssetManager am = context.getAssets();
		     InputStream stream = am.open("ym_template.html");
		     int size = stream.available();
	   	   	 byte[] buffer = new byte[size];
	   	   	 stream.read(buffer);
	   	   	 stream.close();
	   	   	 templateText = new String(buffer);
		 }catch(Exception e) { 
			return;
		}
		
		 // Every occurrence of the placeholder is replaced.
		 String resultStr = templateText.replace("#ymreplacestrid#", isFooterAd ? Const.YM_CURRENT_FOOTERPLACEMENTID : Const.YM_CURRENT_INCONTENTPLACEMENTID);
		 
		 loadDataWithBaseURL(null, resultStr, "text/html", "UTF-8", null);
		 
	}
}
