/*
 * Fills the navigation list from Const.CONTENT_LIST, one row per entry, each showing an icon and a
 * black label. The row at mSelectedIndex shows its pressed icon. Both branches set the same
 * background, so the icon is the only sign of selection. mSelectedIndex starts at 0, so the first
 * row counts as selected until setSelectedIndex is called.
 */
package com.pelvedor.prosportsframework.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvedor.prosportsframework.R;
import com.pelvedor.prosportsframework.utils.Const;

public class NavListAdapter extends BaseAdapter {

	protected int mSelectedIndex;

	public int getCount() {

		// Read on every call, so the count follows whatever CONTENT_LIST holds at that moment.
		return Const.CONTENT_LIST.getNavCount();
	}

	public Object getItem(int position) {

		return null; // Does not matter
	}

	public long getItemId(int position) {

		return 0; // Does not matter
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.button_list_row, null);
		}
		
		Const.ContentInfo contentInfo = Const.CONTENT_LIST.getContentInfo(position);
		
		ImageView icon = (ImageView) convertView.findViewById(R.id.button_layout_icon);
		TextView text = (TextView) convertView.findViewById(R.id.button_layout_text);

		// The normal icon is set first so a recycled, previously selected row returns to its
		// normal icon; the selected row then overrides it.
		icon.setImageResource(contentInfo.mDrawableId);
		text.setText(contentInfo.mTag);
		text.setTextColor(Color.BLACK);

		if (position == mSelectedIndex) {
			convertView.setBackgroundColor(Color.parseColor("#FAFAFA"));
			icon.setImageResource(contentInfo.mDrawablePressedId);
		} else {
			convertView.setBackgroundColor(Color.parseColor("#FAFAFA"));
		}
		
		// Row ids equal positions, matching the adapter's position-based lookups.
		convertView.setId(position);
		
		return convertView;
	}

	public int getSelectedIndex() {

		return mSelectedIndex;
	}

	/**
	 * Only stores the index; rows show the change the next time getView binds them.
	 */
	public void setSelectedIndex(int index) {

		mSelectedIndex = index;
	}
}
