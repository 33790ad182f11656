package com.garbero.android.common;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tester known to the backend for the application, as listed by the identify response.
 */
public class User implements Parcelable {

	private String name;
	private String email;
	private String avatarUrl;

	/**
	 * avatarUrl may be null; writeString and readString carry null through a Parcel.
	 */
	public User(String name, String email, String avatarUrl) {
		this.name = name;
		this.email = email;
		this.avatarUrl = avatarUrl;
	}

	/**
	 * Reads in writeToParcel's order: name, email, avatarUrl.
	 */
	public User(Parcel src) {
		this.name = src.readString();
		this.email = src.readString();
		this.avatarUrl = src.readString();
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	/**
	 * "name" and "email" are required, so one bad entry throws; "avatar" may be missing.
	 */
	public static User fromJSONObject(JSONObject json) throws JSONException {
		// isNull is true for a missing key and for JSON null, so both give a null avatarUrl.
		String avatar = json.isNull("avatar") ? null : json.getString("avatar");
		return new User(json.getString("name"), json.getString("email"), avatar);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(email);
		dest.writeString(avatarUrl);
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {

		@Override
		public User createFromParcel(Parcel source) {
			return new User(source);
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};

}
