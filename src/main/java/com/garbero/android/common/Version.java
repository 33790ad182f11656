/*
 * Pairs a numeric version with an optional display name, and converts it to a Tree, from a JSON
 * object, to text and through a Parcel.
 */
package com.garbero.android.common;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Version implements Parcelable {

	private static final String TAG = Version.class.getSimpleName();

	private int number = 0;
	private String name = null;

	public Version(int number, String name) {
		this.number = number;
		this.name = name;
	}

	public Version(Parcel src) {
		this.readFromParcel(src);
	}

	public int getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	/**
	 * Gives a two-leaf tree; for Version(3, "x") its minified form is {"number":3,"name":"x"}.
	 */
	public Tree toTree() {
		Tree tree = new Tree();
		tree.setValue("number", number);
		tree.setValue("name", name);

		Log.e(TAG, number + ", " + name);

		return tree;
	}

	@Override
	public String toString() {
		// With no name this gives just the number, "3"; otherwise it gives name and number, "1.2
		// (3)".
		return (this.name == null) ? Integer.toString(this.number) : this.name
				+ " (" + this.number + ")";
	}

	/**
	 * Both keys are required; a missing or mistyped one, or a null object, gives null.
	 */
	public static Version fromJSONObject(JSONObject json) {
		Version version = null;
		if (json != null) {
			try {
				int number = json.getInt("number");
				String name = json.getString("name");
				version = new Version(number, name);
			} catch (JSONException e) {
				version = null;
			}
		}
		return version;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.number);
		dest.writeString(this.name);
	}

	/**
	 * Final because the Parcel constructor calls it, and its reads must stay in writeToParcel's
	 * order.
	 */
	public final void readFromParcel(Parcel src) {
		this.number = src.readInt();
		this.name = src.readString();
	}

	public static final Parcelable.Creator<Version> CREATOR = new Parcelable.Creator<Version>() {

		@Override
		public Version createFromParcel(Parcel source) {
			return new Version(source);
		}

		@Override
		public Version[] newArray(int size) {
			return new Version[size];
		}
	};

}
