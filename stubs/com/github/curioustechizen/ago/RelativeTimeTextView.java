// Stand-in for android-ago's RelativeTimeTextView: a TextView that shows its reference time relative to now ("5 minutes ago").
package com.github.curioustechizen.ago;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class RelativeTimeTextView extends TextView {
	public RelativeTimeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The text is set once here; the library keeps refreshing it.
	 */
	public void setReferenceTime(long referenceTime) {
		setText(DateUtils.getRelativeTimeSpanString(referenceTime, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
	}
}
