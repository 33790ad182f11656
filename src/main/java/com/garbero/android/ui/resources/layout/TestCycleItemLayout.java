/*
 * Builds one list row: a frame with a list-item background holding a bold name label that has the
 * user_name id.
 */
package com.garbero.android.ui.resources.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garbero.android.ui.resources.ResourceManager;

public class TestCycleItemLayout extends BaseLayout {

	private TextView userName;

	public TestCycleItemLayout(Context context, ResourceManager resourceManager) {
		super(context, resourceManager);
	}

	/**
	 * Each call builds a new row and replaces the stored label reference with the new row's label.
	 */
	@Override
	public View getContentView() {
		FrameLayout item = new FrameLayout(context);
		item.setBackgroundDrawable(getResourceManager().getDrawable("users_list_item_background"));
		addUserNameText(item);
		return item;
	}

	private void addUserNameText(FrameLayout item) {
		userName = new TextView(context);
		userName.setFocusable(false);
		// The label takes no focus and mirrors the row's drawable state, so the row itself handles
		// focus and pressed or selected states.
		userName.setDuplicateParentStateEnabled(true);
		userName.setId(id("user_name"));
		userName.setTextSize(18);
		userName.setTextColor(color("text_secondary"));
		userName.setTypeface(Typeface.DEFAULT_BOLD);
		userName.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		item.addView(userName);
	}
}
