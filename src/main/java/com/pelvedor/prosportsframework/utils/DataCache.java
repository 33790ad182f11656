/*
 * Mutable record for one feed item, holding its text fields, image URLs, decoded bitmaps, and
 * image and caption URL lists. The no-argument constructor sets most strings and both lists to
 * empty values; mTime and mSource stay null. Copies made by the copy constructor, clone and
 * cloneList duplicate only those strings and lists.
 */
package com.pelvedor.prosportsframework.utils;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;

public class DataCache {
	public Bitmap mThumbnail;
	public Bitmap mImage;
	public String mGuid;
	public String mWss;
	public String mTitle;
	public String mDescription;
	public String mByLine;
	public String mBody;
	public String mCaption;
	public String mDate;
	public String mThumbnailUrl;
	public String mImageUrl;
	public String mLink;
	public String mVideoUrl;
	public String mId;
	public String mGalleryId;
	public int imageCount;
	public int captionCount;
	public String mTime;
	public String mSource;
	public ArrayList<String> mImageList;
	public ArrayList<String> mCaptionList;
	public Rect mImageRect;
	
	public static String pubKey6 = "aRHBRFOBejMRrSLuTs9PfiLyUIVgkpQxGobZv50asxxwIDAQA";

	
	public DataCache() {
		mGuid = new String();
		mWss = new String();
		mTitle = new String();
		mDescription = new String();
		mByLine = new String();
		mBody = new String();
		mCaption = new String();
		mDate = new String();
		mThumbnailUrl = new String();
		mImageUrl = new String();
		mLink = new String();
		mVideoUrl = new String();
		mId = new String();
		mGalleryId = new String();
		mImageList = new ArrayList<String>();
		mCaptionList = new ArrayList<String>();
	}

	/**
	 * new String and new ArrayList throw on null, so every copied field of the source must be
	 * non-null. Bitmaps, counts, mTime, mSource and mImageRect are not copied and stay null or
	 * zero.
	 */
	public DataCache (DataCache inData)
	{
		mGuid = new String(inData.mGuid);
		mWss = new String(inData.mWss);
		mTitle = new String(inData.mTitle);
		mDescription = new String(inData.mDescription);
		mByLine = new String(inData.mByLine);
		mBody = new String(inData.mBody);
		mCaption = new String(inData.mCaption);
		mDate = new String(inData.mDate);
		mThumbnailUrl = new String(inData.mThumbnailUrl);
		mImageUrl = new String(inData.mImageUrl);
		mLink = new String(inData.mLink);
		mVideoUrl = new String(inData.mVideoUrl);
		mId = new String(inData.mId);
		mGalleryId = new String(inData.mGalleryId);
		mImageList = new ArrayList<String>(inData.mImageList);
		mCaptionList = new ArrayList<String>(inData.mCaptionList);
	}
	

	/**
	 * Despite the name, this stores the bounds that Utils.getBitmapRect computes for the URL in
	 * mImageRect and returns nothing.
	 */
	void getImageRect(String inUrl)
	{
		mImageRect = Utils.getBitmapRect(inUrl);
	}
	
	void cleanStrings()
	{
		mLink = mLink.replace("1024*768", "1024*768");
		
		// Runs of tabs and newlines are deleted, not turned into spaces, and the result is then
		// trimmed; for example, "Big\n\tWin " becomes "BigWin".
		mTitle = mTitle.replaceAll("[\\t\\n]+", "");
		mTitle = mTitle.trim();

		mByLine = mByLine.replaceAll("[\\t\\n]+", "");
		mByLine = mByLine.trim();

		mCaption = mCaption.replaceAll("[\\t\\n]+", "");
		mCaption = mCaption.trim();
	}
	
	@Override
	public DataCache clone () {
		return new DataCache(this);
	}
	
	/**
	 * Returns a new list with a copy of each item in the same order; the source list is left
	 * unchanged.
	 */
	static public ArrayList<DataCache> cloneList(ArrayList<DataCache> inData)
	{
		ArrayList<DataCache> clone = new ArrayList<DataCache>(inData.size());
		for (DataCache item : inData)
		{
			clone.add(item.clone());
		}
		return clone;
	}

	@Override
	public String toString()
	{
		// Reports only the two image URLs, for logging.
		return "imageURL "+mImageUrl+": thumnailUrl"+mThumbnailUrl;
	}
}
