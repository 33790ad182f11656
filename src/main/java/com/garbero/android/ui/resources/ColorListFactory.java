package com.garbero.android.ui.resources;

import android.content.res.ColorStateList;
import android.graphics.Color;

public class ColorListFactory
{

	private ResourceManager resMan;

	/**
	 * 
	 * Sets the resource manager that will be used when building {@link ColorStateList}s
	 * 
	 */
	public ColorListFactory(final ResourceManager resourceManager)
	{
		if (resourceManager == null)
		{
			throw new IllegalArgumentException("Resource manager must not be null");
		}

		this.resMan = resourceManager;
	}
	
	/**
	 * Builds a {@link ColorStateList} for background of an item in users' list
	 */
	public ColorStateList getUserListItemBackground()
	{
		// Order matters: the empty default state matches everything, so it must come after the
		// checked state.
		int[][] states = new int[][] { 
				{ android.R.attr.state_checked }, // checked
                {}  // default
		};
		// Each color pairs by index with the states array above, giving green when checked and
		// white otherwise.
		int[] colors = new int[] {
				Color.parseColor("green"),
				Color.parseColor("white")
		};
		
		return new ColorStateList(states, colors);
	}
}
