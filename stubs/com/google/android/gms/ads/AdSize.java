// Stand-in for Play Services ads' AdSize: holds a banner's width and height.
package com.google.android.gms.ads;

public class AdSize {
	final int mWidth, mHeight;

	public AdSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}
}
