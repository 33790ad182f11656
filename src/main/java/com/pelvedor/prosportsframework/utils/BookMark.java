/*
 * Holds three strings set by the constructor and read through getters; code in the same package
 * can still assign the fields directly.
 */
package com.pelvedor.prosportsframework.utils;

public class BookMark {
	
	String mWss;
	String mGuid;
	String mTitle;
	
	public BookMark(String inWss, String inGuid, String inTitle)
	{
		mWss = inWss;
		mGuid = inGuid;
		mTitle = inTitle;
	}
	
	public String getWSS()
	{
		return mWss;
	}
	
	public String getGuid()
	{
		return mGuid;
	}
	
	public String getTitle()
	{
		return mTitle;
	}

}
