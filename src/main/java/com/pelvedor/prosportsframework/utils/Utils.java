/*
 * Stateless static helpers. The screen checks read sizes from a Context's resources or
 * configuration, and isConnected asks the connectivity service. Every network helper opens its
 * connection through open, which sets both timeouts; downloadUrl and refreshFeed read bodies
 * through copy, and getJSONFromUrl and shortenUrl build on downloadUrl. An IOException is logged
 * or dropped and comes back as null or 0, so callers must test the return value.
 */
package com.pelvedor.prosportsframework.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers the app shares: screen facts, connectivity, e-mail, and plain HTTP downloads.
 */
public class Utils {
	/**
	 * Milliseconds, applied separately to connecting and to each read.
	 */
	static final int TIMEOUT = 15000;

	public static int getContentHeight(Activity activity) {
		return activity.getResources().getDisplayMetrics().heightPixels;
	}

	/** Takes the screenLayout size bits; large and extra-large screens count as large. */
	public static void setScreenSize(int screenLayoutSize) {
		// Needs the already masked size bits: small (1) and normal (2) give false, large (3) and
		// xlarge (4) give true. An unmasked screenLayout would carry other flags and compare
		// wrongly.
		Const.IS_LARGE_SCREEN = screenLayoutSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isPhone(Context context) {
		// Masks the configuration itself, so it is the opposite of setScreenSize's test on the
		// same screen.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which counts as not
		// connected.
		return info != null && info.isConnected();
	}

	/** Opens the e-mail chooser with the address and subject filled in; body may be null. */
	public static void sendEmail(Context context, String to, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// This type makes the chooser offer apps that handle mail.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		if (body != null)
			intent.putExtra(Intent.EXTRA_TEXT, body);
		Intent chooser = Intent.createChooser(intent, "Send e-mail");
		// Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK makes
		// Android throw.
		if (!(context instanceof Activity))
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}

	public static String getAppName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static int getDIP(Context context, int dip) {
		// The dp value is scaled by screen density and then rounded: 10 dp at density 1.5 gives 15
		// px.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics()));
	}

	public static int getPixels(Context context, int dip) {
		return getDIP(context, dip);
	}

	public static int countSubstring(String sub, String s) {
		int count = 0;
		// Each search resumes after the previous match, so matches do not overlap: "aa" in "aaaa"
		// counts 2.
		for (int i = s.indexOf(sub); i >= 0; i = s.indexOf(sub, i + sub.length()))
			count++;
		return count;
	}

	/** The body of a GET, or null when the request fails. */
	public static String downloadUrl(Context context, String url) {
		try {
			HttpURLConnection conn = open(url);
			try {
				// Any status other than 200, including 204 or 304, gives null.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
					return null;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				copy(conn.getInputStream(), out);
				// Decoded as UTF-8 whatever charset the server declares.
				return out.toString("UTF-8");
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			Log.w("Utils", "download failed: " + url + ": " + e);
			return null;
		}
	}

	/**
	 * Downloads the feed into filePath when the server's copy is newer than lastModified, and returns the
	 * server's time of it (now, if the server gives none). Otherwise returns a time not after lastModified.
	 */
	public static long refreshFeed(Context context, String url, String filePath, long lastModified) {
		try {
			HttpURLConnection conn = open(url);
			try {
				// With 0 no condition is sent, so the server returns the full body.
				if (lastModified > 0)
					conn.setIfModifiedSince(lastModified);
				// A 304 Not Modified returns 0, which is never after lastModified, so callers keep
				// their stored time.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
					return 0;
				long modified = conn.getLastModified();
				// Without a Last-Modified header, now is used, so a later call sends that time as
				// its condition.
				if (modified == 0)
					modified = System.currentTimeMillis();
				// The server sent a full body without a newer time: the saved file is left as it
				// was.
				if (modified <= lastModified)
					return modified;
				// With no file path nothing is written, but the new time is still returned.
				if (filePath != null) {
					// Truncates any earlier copy; an IOException during copy returns 0 and leaves
					// what had been written so far.
					OutputStream out = new FileOutputStream(filePath);
					try {
						copy(conn.getInputStream(), out);
					} finally {
						out.close();
					}
				}
				return modified;
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			Log.w("Utils", "feed refresh failed: " + url + ": " + e);
			return 0;
		}
	}

	public static JSONObject getJSONFromUrl(String url) {
		// downloadUrl never reads its context, so null is passed.
		String body = downloadUrl(null, url);
		try {
			// A body that is not a JSON object also gives null.
			return body == null ? null : new JSONObject(body);
		} catch (JSONException e) {
			return null;
		}
	}

	public static Bitmap getImageBitmap(String url) {
		try {
			HttpURLConnection conn = open(url);
			try {
				// decodeStream returns null when the body is not an image.
				return BitmapFactory.decodeStream(conn.getInputStream());
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** The image's size, read from its header; null when it cannot be read. */
	public static Rect getBitmapRect(String url) {
		try {
			HttpURLConnection conn = open(url);
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Reads only the header: no pixels are decoded, just outWidth and outHeight.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(conn.getInputStream(), null, options);
				// outWidth is not positive when the header could not be read, which gives null.
				return options.outWidth > 0 ? new Rect(0, 0, options.outWidth, options.outHeight) : null;
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** The URL-shortening service's short address for url, or null when the service fails. */
	public static String shortenUrl(String url) {
		String shortUrl = downloadUrl(null, Const.URL_SHORTEN + Uri.encode(url));
		// Trims the response, so a trailing newline is dropped; an empty or blank body gives null.
		return shortUrl == null || shortUrl.trim().length() == 0 ? null : shortUrl.trim();
	}

	static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Set before the connection opens, since both only take effect on connect and read.
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[8192];
			// read returns -1 at end of stream, which ends the loop.
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
		} finally {
			// Only the input is closed here; the output stays the caller's, as refreshFeed closes
			// its own file.
			in.close();
		}
	}
}
