// Stand-in for appcompat-v7's internal ContextThemeWrapper: the platform ContextThemeWrapper under the support name.
package android.support.v7.internal.view;

import android.content.Context;

public class ContextThemeWrapper extends android.view.ContextThemeWrapper {
	public ContextThemeWrapper(Context base, int themeResId) {
		super(base, themeResId);
	}
}
