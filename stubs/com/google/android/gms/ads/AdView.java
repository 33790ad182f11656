// Stand-in for Play Services ads' AdView: no ad network can be had, so it is an empty view of the ad's size that loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	String mAdUnitId;
	AdSize mAdSize;

	public AdView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		int width = mAdSize == null ? 0 : Math.round(mAdSize.mWidth * density);
		int height = mAdSize == null ? 0 : Math.round(mAdSize.mHeight * density);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	public void setAdUnitId(String adUnitId) { mAdUnitId = adUnitId; }
	public String getAdUnitId() { return mAdUnitId; }
	public void setAdSize(AdSize adSize) { mAdSize = adSize; }
	/**
	 * Loads nothing, unlike the SDK, which fetches an ad.
	 */
	public void loadAd(AdRequest request) {}
	public void pause() {}
	public void resume() {}
	public void destroy() {}
}
