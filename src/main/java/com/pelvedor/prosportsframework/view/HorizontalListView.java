/*
 * Lays every adapter row out on each layout pass, left to right from x = 0, each as tall as the
 * view and as wide as it measures itself. A click on a row goes to performItemClick with its
 * position and adapter id. No selection is kept.
 */
package com.pelvedor.prosportsframework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Lays the adapter's rows out side by side, left to right; a tap on a row goes to the item click listener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	ListAdapter mAdapter;

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter;
		removeAllViewsInLayout();
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null)
			return;
		// Children are rebuilt from the adapter on every layout, and null is passed as the old
		// view, so no row view is reused.
		removeAllViewsInLayout();
		int x = 0, height = bottom - top;
		for (int i = 0; i < mAdapter.getCount(); i++) {
			final View child = mAdapter.getView(i, null, this);
			final int position = i;
			child.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					performItemClick(child, position, mAdapter.getItemId(position));
				}
			});
			addViewInLayout(child, -1, generateDefaultLayoutParams(), true);
			// Width is left unspecified so each row picks its own, while height is forced to the
			// view's. For example, rows 40 and 60 px wide span x 0 to 40 and 40 to 100.
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			child.layout(x, 0, x + child.getMeasuredWidth(), height);
			x += child.getMeasuredWidth();
		}
	}
}
