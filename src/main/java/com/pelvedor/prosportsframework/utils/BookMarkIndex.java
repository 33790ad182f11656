/*
 * Process-wide static integer, starting at zero, that is shared through a setter and a getter.
 */
package com.pelvedor.prosportsframework.utils;

public class BookMarkIndex {
	static int index = 0;
	
	public static void setIndex(int inIndex)
	{
		index = inIndex;
	}
	
	public static int getIndex()
	{
		return index;
	}
}
