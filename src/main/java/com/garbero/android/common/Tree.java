/*
 * Builds an ordered, name-keyed tree of values whose nested levels are reached by slash-separated
 * paths such as "a/b/c". It is filled from JSON by fromJSONObject, or piece by piece through
 * setValue, attachTree and replaceTree, which rely on ensurePath to create missing branches.
 * Insertion order is kept and becomes the member order of the JSON output, while toFlat gives a
 * map keyed by full path.
 */
package com.garbero.android.common;

import android.os.Parcel;
import android.os.Parcelable;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Tree implements Parcelable {

	public static final String PATH_SEPARATOR = "/";

	/**
	 * Top-level items in insertion order. Names are not checked for uniqueness, and lookups take
	 * the first match.
	 */
	private final List<TreeItem> items = new ArrayList<TreeItem>();
	
	public Tree() { }
	
	public Tree(Parcel src) {
		this.readFromParcel(src);
	}
	
	public List<TreeItem> getItems() {
		return items;
	}

	/**
	 * Nested JSON objects become branches under their key, and every other value, including arrays
	 * and JSONObject.NULL, is stored as a leaf. A null input or a JSONException yields null.
	 */
	public static Tree fromJSONObject(JSONObject json) {
		Tree res;
		if (json == null) {
			res = null;
		} else {
			res = new Tree();
			try {
				JSONArray names = json.names();
				if (names != null) {
					for (int i = 0; i < names.length(); i++) {
						String name = names.getString(i);
						Object obj = json.get(name);
						if (obj instanceof JSONObject) {
							res.attachTree(name,
									fromJSONObject((JSONObject) obj));
						} else {
							res.setValue(name, obj);
						}
					}
				}
			} catch (JSONException e) {
				res = null;
			}
		}
		return res;
	}

	public static Tree fromJSON(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			return fromJSONObject(obj);
		} catch (JSONException je) {
			return null;
		}
	}
	
	private TreeItem findItem(List<TreeItem> items, String key) {
		if (items == null) {
			throw new IllegalArgumentException();
		}
		TreeItem res = null;
		for (TreeItem ti : items) {
			if (ti.getName().equals(key)) {
				res = ti;
				break;
			}
		}
		return res;
	}

	private TreeBranch ensurePath(String path) {
		return ensurePath(path.split(PATH_SEPARATOR));
	}

	/**
	 * Walks the segments from the root, and any segment that does not already name a branch gets a
	 * new TreeBranch appended, so "a/b" on an empty tree leaves a holding b. Returns the last
	 * branch, or null for an empty array, which "/".split("/") produces.
	 */
	private TreeBranch ensurePath(String[] path) {
		TreeBranch tb = null;

		List<TreeItem> currItems = this.getItems();
		for (int i = 0; i < path.length && currItems != null; i++) {
			TreeItem ti = findItem(currItems, path[i]);
			
			if (!(ti instanceof TreeBranch)) {
				ti = new TreeBranch(path[i]);
				currItems.add(ti);
			}
			tb = (TreeBranch) ti;
			currItems = tb.getItems();
		}

		return tb;
	}

	public Object getValue(String path) {
		Object o = null;
		if (path.length() != 0) {
			String[] pathArray = path.split(PATH_SEPARATOR);
			if (pathArray.length != 0) {

				List<TreeItem> currItems = this.getItems();
				// Descends through every segment but the last, and a missing or non-branch segment
				// sets currItems to null. So "a/b/c" yields null unless a and b are branches, and
				// an empty path or one naming a branch also gives null.
				for (int i = 0; i + 1 < pathArray.length && currItems != null
						&& !currItems.isEmpty(); i++) {
					TreeItem ti = findItem(currItems, pathArray[i]);
					if (ti != null && ti instanceof TreeBranch) {
						currItems = ((TreeBranch) ti).getItems();
					} else {
						currItems = null;
					}
				}

				if (currItems != null) {
					TreeItem ti = findItem(currItems,
							pathArray[pathArray.length - 1]);
					if (ti instanceof TreeValue) {
						o = ((TreeValue) ti).getValue();
					}
				}

			}
		}

		return o;
	}

	public void setValue(String path, Object value) {
		if (path.length() == 0) {
			throw new IllegalArgumentException("Empty path.");
		}

		String[] pathArray = path.split(PATH_SEPARATOR);
		if (pathArray.length == 0) {
			throw new IllegalArgumentException("Invalid path.");
		} else {
			List<TreeItem> currItems;
			// Intermediate segments are created as branches, so setValue("a/b", 1) on an empty
			// tree adds branch a holding leaf b.
			if (pathArray.length > 1) {
				String[] branchesArray = new String[pathArray.length - 1];
				System.arraycopy(pathArray, 0, branchesArray, 0,
						branchesArray.length);
				TreeBranch tb = ensurePath(branchesArray);
				currItems = tb.getItems();
			} else {
				currItems = this.getItems();
			}

			if (currItems != null) {
				String name = pathArray[pathArray.length - 1];
				TreeItem ti = findItem(currItems, name);
				if (ti != null) {
					if (!(ti instanceof TreeValue)) {
						throw new IllegalArgumentException(
								"Path leads to branch instead of value.");
					}
					((TreeValue) ti).value = value;
				} else {
					currItems.add(new TreeValue(name, value));
				}
			}
		}
	}

	public void attachTree(String path, Tree tree) {
		TreeBranch tb = ensurePath(path);
		
		List<TreeItem> items;
		// Null only when the path has no segments, as with "/", so the items go to the root.
		if (tb == null) {
			items = this.getItems();
		} else {
			items = tb.getItems();
		}

		// Adds the other tree's item objects themselves, without merging same-named items.
		items.addAll(tree.getItems());
	}

	public void replaceTree(String path, Tree tree) {
		TreeBranch tb = ensurePath(path);

		List<TreeItem> items;
		if (tb == null) {
			items = this.getItems();
		} else {
			items = tb.getItems();
		}

		items.clear();
		items.addAll(tree.getItems());
	}
	
	/**
	 * Does a depth-first walk with an explicit stack, and each leaf becomes one entry keyed by its
	 * full path, so {a:{b:1},c:2} gives a/b→1 and c→2. Branches add no entry, so an empty branch
	 * vanishes, and for duplicate paths the earlier item in its list is popped last and wins.
	 */
	public Map<String, Object> toFlat() {
		Map<String, Object> res = new HashMap<String, Object>();
		
		Stack<Pair<String, TreeItem>> s = new Stack<Pair<String, TreeItem>>();
		
		for (TreeItem ti : items) {
			s.push(Pair.create(ti.getName(), ti));
		}
		
		while (!s.empty()) {
			Pair<String, TreeItem> p = s.pop();
			
			if (p.second instanceof TreeValue) {
				res.put(p.first, ((TreeValue)p.second).getValue());
			} else {
				for (TreeItem ti : ((TreeBranch)p.second).getItems()) {
					String key = p.first + PATH_SEPARATOR + ti.getName();
					s.push(Pair.create(key, ti));
				}
			}
		}
		
		return res;
	}

	public String toJSON() {
		StringBuilder sb = new StringBuilder();

		sb.append("{");
		for (int i = 0; i < items.size(); i++) {
			TreeItem ti = items.get(i);
			sb.append(ti.toJSON());
			if (i + 1 < items.size()) {
				sb.append(",");
			}
			sb.append("\n");
		}
		sb.append("}");

		return sb.toString();
	}

	public String toMinifiedJSON() {
		StringBuilder sb = new StringBuilder();

		sb.append("{");
		for (int i = 0; i < items.size(); i++) {
			TreeItem ti = items.get(i);
			sb.append(ti.toMinifiedJSON());
			if (i + 1 < items.size()) {
				sb.append(",");
			}
		}
		sb.append("}");

		return sb.toString();
	}
	
	@Override
	public String toString() {
		return toJSON();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(this.items);
	}
	
	public void readFromParcel(Parcel src) {
		src.readList(this.items, Tree.class.getClassLoader());
	}
	
	public static final Parcelable.Creator<Tree> CREATOR = new Parcelable.Creator<Tree>() {
		
		@Override
		public Tree createFromParcel(Parcel source) {
			return new Tree(source);
		}
		
		@Override
		public Tree[] newArray(int size) {
			return new Tree[size];
		}
	};

}
