// Stand-in for appcompat-v7's SwitchCompat: the platform Switch under the support name.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class SwitchCompat extends Switch {
	public SwitchCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
