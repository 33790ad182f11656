/*
 * Stores a bookmark list and a few integer settings in the private "BookMarks" SharedPreferences
 * file. The list is serialized to JSON with Gson under one key, and the other values are plain
 * ints that read back as 0 until saved. Each save calls commit, which writes synchronously before
 * returning.
 */
package com.pelvedor.prosportsframework.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class StoreData {
	static Gson gsonGet = new Gson();
	private static final String APP_SHARED_PREFS = "BookMarks"; 
	/**
	 * Static, so each new StoreData replaces it for every instance, while edit belongs to the
	 * instance that created it.
	 */
	private static SharedPreferences keyvalues;
	private SharedPreferences.Editor edit;
	Gson gson;
	public StoreData(Context ctx) {

		gson = new Gson();
		keyvalues = ctx.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
		edit = keyvalues.edit();

	}

	public void saveData(ArrayList<BookMark> bookmarks ) {
		edit.putString("bookmark_list", gson.toJson(bookmarks));
		// commit writes to disk on the calling thread and blocks until done.
		edit.commit();
	}
	
	public ArrayList<BookMark> getData() {
		
		// Before any saveData the stored value is "", and Gson returns null for empty input, so
		// callers get null rather than an empty list.
		String json = keyvalues.getString("bookmark_list", "");
		
		// The anonymous TypeToken subclass keeps the generic element type, so Gson builds BookMark
		// objects instead of generic maps.
		Type type = new TypeToken<ArrayList<BookMark>>() {
		}.getType();
		
		ArrayList<BookMark> bookmarks = gsonGet.fromJson(json, type);

		return bookmarks;
	}

	public void saveIndex(int value) {
		edit.putInt("bookmark_index", value);
		edit.commit();
	}
	
	public int getIndex() {
		// Returns 0 when no index has been saved.
		return keyvalues.getInt("bookmark_index", 0);
	}
	
	public void saveBookMark(int value) {
		edit.putInt("bookmark_value", value);
		edit.commit();
	}
	
	public int getBookMark() {
		return keyvalues.getInt("bookmark_value", 0);
	}
	
	public void saveBookMarkChild(int value) {
		edit.putInt("bookmark_child", value);
		edit.commit();
	}
	
	public int getBookMarkChild() {
		return keyvalues.getInt("bookmark_child", 0);
	}

	public void setFeedValue(int value) {
		edit.putInt("feed_value", value);
		edit.commit();
	}// setFeedValue()
	
	public int getFeedValue() {
		return keyvalues.getInt("feed_value", 0);
	}
}
