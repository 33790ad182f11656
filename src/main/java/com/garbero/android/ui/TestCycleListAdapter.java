/*
 * Adapts an array of test cycles to a ListView, showing each cycle's name in a "users_list_item"
 * row that is built and searched by name through the ResourceManager.
 */
package com.garbero.android.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garbero.android.session.TestCycle;
import com.garbero.android.ui.resources.ResourceManager;

public class TestCycleListAdapter extends BaseAdapter {
	private static final String TAG = TestCycleListAdapter.class.getSimpleName();

	private TestCycle[] cycles;
	private final ResourceManager resMan;

	public TestCycleListAdapter(ResourceManager resMan, TestCycle[] cycles) {
		this.resMan = resMan;
		// clone copies the array, so later changes to the caller's array leave the list unchanged.
		// A null array throws here.
		this.cycles = cycles.clone();
	}

	public int getCount() {
		return cycles.length;
	}

	public Object getItem(int position) {
		return cycles[position];
	}

	public long getItemId(int position) {
		// Row ids are the cycles' own ids, not their positions.
		return cycles[position].getId();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (position < 0 || position >= cycles.length) {
			throw new IndexOutOfBoundsException("Invalid users' list item index");
		}

		// A new row view is built on every call; convertView is not used.
		View userListItemView = resMan.getLayoutView("users_list_item");
		TextView userName = (TextView) resMan.findViewByName(userListItemView, "user_name");
		userName.setText(cycles[position].getName());
		return userListItemView;
	}
}
