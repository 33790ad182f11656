/*
 * Leaf node of a Tree: a name paired with any value. It is rendered as a JSON member by converting
 * the value according to its runtime type, and written to a Parcel as name, then value.
 */
package com.garbero.android.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

final class TreeValue extends TreeItem {

	/**
	 * Package-private so Tree.setValue can overwrite it in place.
	 */
	Object value = null;

	public TreeValue(Parcel src) {
		this.readFromParcel(src);
	}
	
	public TreeValue(String name, Object value) {
		super(name);
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toJSON() {
		String s = "\"" + name + "\": ";
		s += valueToJSON(value, false);
		return s;
	}

	@Override
	public String toMinifiedJSON() {
		String s = "\"" + name + "\":";
		s += valueToJSON(value, true);
		return s;
	}
	
	private String valueToJSON(Object value, boolean minified) {
		String val;
		
		if (value == null) {
			val = "null";
		} else if (value instanceof String) {
			// Backslashes are doubled first so the backslashes added by the later escapes are not
			// doubled again; a"b becomes "a\"b".
			String escaped = value.toString().replace("\\", "\\\\");
			escaped = escaped.replace("\"", "\\\"");
			escaped = escaped.replace("\n", "\\n");
			// Every other control character below 0x20, such as a tab or carriage return, becomes
			// a four-digit unicode escape.
			for (char c = 0; c < 0x20; c++) {
				if (escaped.indexOf(c) >= 0)
					escaped = escaped.replace(String.valueOf(c), String.format("\\u%04x", (int) c));
			}
			val = "\"" + escaped + "\"";
		} else if (value.getClass().isArray() || value instanceof Collection) {
			Collection<Object> col;
			// Arrays must hold references, since they are cast to Object[]. Their elements are
			// copied into a list so both kinds share one loop.
			if (value.getClass().isArray()) {
				col = new ArrayList<Object>();
				for (Object o : ((Object[]) value)) {
					col.add(o);
				}
			} else {
				col = (Collection<Object>) value;
			}
			
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			if (!minified) {
				sb.append("\n");
			}
			Iterator<Object> it = col.iterator();
			// The index counts elements to place a comma after all but the last, while the
			// iterator supplies them.
			for (int i = 0; i < col.size(); i++) {
				sb.append(valueToJSON(it.next(), minified));
				if (i + 1 < col.size()) {
					sb.append(",");
				}
				if (!minified) {
					sb.append("\n");
				}
			}
			sb.append("]");
			
			val = sb.toString();
		} else if (value instanceof Tree) {
			Tree t = (Tree) value;
			if (minified) {
				val = t.toMinifiedJSON();
			} else {
				val = t.toJSON();
			}
		} else {
			// Numbers, booleans and anything else use toString. A JSONArray from
			// Tree.fromJSONObject lands here and prints as its own JSON text.
			val = value.toString();
			if (minified) {
				val = val.trim();
			}
		}
		
		return val;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match readFromParcel: name, then value.
		dest.writeString(this.name);
		dest.writeValue(this.value);
	}

	public void readFromParcel(Parcel src) {
		this.name = src.readString();
		// This class's own loader also finds the app's types, such as a nested Tree.
		this.value = src.readValue(TreeValue.class.getClassLoader());
	}

	public static final Parcelable.Creator<TreeValue> CREATOR = new Parcelable.Creator<TreeValue>() {
		
		@Override
		public TreeValue createFromParcel(Parcel source) {
			return new TreeValue(source);
		}
		
		@Override
		public TreeValue[] newArray(int size) {
			return new TreeValue[size];
		}
	};

}
