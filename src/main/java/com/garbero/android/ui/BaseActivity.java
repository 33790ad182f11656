/*
 * Supplies a base activity whose layouts, view ids and strings are looked up by name through a
 * ResourceManager built in onCreate from the display metrics, with the "ui" values loaded.
 * Subclasses must call super.onCreate before any name lookup, because every helper here goes
 * through that manager. While the activity is paused but not finishing, it relaunches its own
 * intent so that it comes back to the front.
 */
package com.garbero.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import com.garbero.android.ui.resources.ResourceManager;

public abstract class BaseActivity extends Activity {
	/**
	 * Null until onCreate runs, so getResourceManager and every by-name helper depend on onCreate
	 * having run first.
	 */
	private ResourceManager resourceManager;

	public ResourceManager getResourceManager() {
		return resourceManager;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		resourceManager = new ResourceManager(this, outMetrics);
		resourceManager.loadValues("ui");
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!isFinishing()) {
			// bring this activity back to the front unless it is being closed
			Intent restartIntent = (Intent) getIntent().clone();
			// NEW_TASK is cleared, and REORDER_TO_FRONT with SINGLE_TOP is set. As a result, the
			// running instance is moved to the front and receives the intent, rather than a new
			// task or a second copy being started.
			restartIntent.setFlags(restartIntent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
			restartIntent.setFlags(restartIntent.getFlags() | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(restartIntent);
		}
	}

	public void setContentView(String layout) {
		if (layout == null || layout.length() == 0) {
			throw new IllegalArgumentException("Layout name must not be null or empty");
		}

		View layoutView = resourceManager.getLayoutView(layout);
		if (layoutView == null) {
			throw new IllegalArgumentException("Layout '" + layout + "' could not be found");
		}
		setContentView(layoutView);
	}

	public View findViewByName(String viewName) {
		View view = null;
		// Null or empty names give null without a lookup. Names whose resolved id is 0 or less
		// also give null.
		if (viewName != null && viewName.length() != 0) {
			int viewId = resourceManager.getId(viewName);
			if (viewId > 0) {
				view = findViewById(viewId);
			}
		}
		return view;
	}

	public View findViewByName(Dialog dialog, String viewName) {
		View view = null;
		if (viewName != null && viewName.length() != 0) {
			int viewId = resourceManager.getId(viewName);
			if (viewId > 0) {
				view = dialog.findViewById(viewId);
			}
		}
		return view;
	}

	public boolean isViewNamed(View view, String name) {
		boolean retVal = false;
		if (view == null) {
			throw new IllegalArgumentException("View must not be null");
		}
		if (name == null || name.length() == 0) {
			throw new IllegalArgumentException("View name must not be null or empty");
		}
		int viewId = resourceManager.getId(name);
		// An id of 0 or less never counts as a match, even if the view's own id happens to equal
		// it.
		if (viewId > 0 && viewId == view.getId()) {
			retVal = true;
		}
		return retVal;
	}

	public String getString(String stringName, Object... args) {
		return resourceManager.getString(stringName, args);
	}
}
