/*
 * Base of the tree's nodes: each one carries a name and renders itself as pretty or minified JSON.
 */
package com.garbero.android.common;

import android.os.Parcelable;

abstract class TreeItem implements Parcelable {
	protected String name = null;

	protected TreeItem() { }

	public TreeItem(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public abstract String toJSON();

	public abstract String toMinifiedJSON();
	
}
