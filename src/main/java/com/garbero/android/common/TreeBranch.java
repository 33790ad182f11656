package com.garbero.android.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A named inner node of a Tree; its items are values or further branches.
 */
final class TreeBranch extends TreeItem {

	private final List<TreeItem> items = new ArrayList<TreeItem>();

	public TreeBranch(String name) {
		super(name);
	}

	public TreeBranch(Parcel src) {
		this.name = src.readString();
		// Items are read with this class's loader so that their Parcelable classes can be found.
		src.readList(this.items, TreeBranch.class.getClassLoader());
	}

	public List<TreeItem> getItems() {
		return items;
	}

	@Override
	public String toJSON() {
		// Builds a "name": {...} member, not a whole object, so the parent must wrap it in braces.
		// Items are comma-separated and each is followed by a newline; an empty branch gives
		// "name": {}.
		StringBuilder sb = new StringBuilder();
		// name is written as it stands, with no escaping.
		sb.append("\"").append(name).append("\": {");
		for (int i = 0; i < items.size(); i++) {
			sb.append(items.get(i).toJSON());
			if (i + 1 < items.size()) {
				sb.append(",");
			}
			sb.append("\n");
		}
		sb.append("}");
		return sb.toString();
	}

	@Override
	public String toMinifiedJSON() {
		StringBuilder sb = new StringBuilder();
		// Like toJSON but with no spaces or newlines; items A and B give "name":{A,B}.
		sb.append("\"").append(name).append("\":{");
		for (int i = 0; i < items.size(); i++) {
			sb.append(items.get(i).toMinifiedJSON());
			if (i + 1 < items.size()) {
				sb.append(",");
			}
		}
		sb.append("}");
		return sb.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match the Parcel constructor: name first, then items.
		dest.writeString(this.name);
		dest.writeList(this.items);
	}

	public static final Parcelable.Creator<TreeBranch> CREATOR = new Parcelable.Creator<TreeBranch>() {

		@Override
		public TreeBranch createFromParcel(Parcel source) {
			return new TreeBranch(source);
		}

		@Override
		public TreeBranch[] newArray(int size) {
			return new TreeBranch[size];
		}
	};

}
