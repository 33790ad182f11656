package com.garbero.android.ui.util;

import android.graphics.Canvas;

/**
 * Child view to be exposed on the Garbero interface
 * 
 */

public interface GarberoView {

	/**
	 * Renders this view's current content into the supplied canvas so it can be captured.
	 */
	public void takeScreenshot(Canvas canvas);

}
