package com.garbero.android.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

import com.garbero.android.Garbero;
import com.garbero.android.device.conditions.ScreenCondition;
import com.garbero.android.logic.ScreenShotCallback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Captures the screen in two ways: through a native helper reached over a local socket, or, in
 * takeScreenshot, through instrumentation or by drawing the current activity. Saved images are PNG
 * files in the app's private files directory.
 */
public final class Screenshots
{
	/**
	 * The tag of this class.
	 */
	public static final String TAG = Screenshots.class.getSimpleName();

	/**
	 * The tags used for labelling screenshots, their overlays and next file names.
	 */
	public static final Object SCREENSHOT_TAG = new Object();
	/**
	 * The tags are bare Objects, so they match only by identity and never collide with each other
	 * or with any string.
	 */
	public static final Object OVERLAY_TAG    = new Object();
	public static final Object NEXT_TAG       = new Object();

	/**
	 * The class holding the information about screenshot.
	 */
	private static class Screenshot
	{
		/**
		 * The width of the screenshot in pixels.
		 */
		public int width;
		/**
		 * The height of the screenshot in pixels.
		 */
		public int height;
		/**
		 * The bits per pixel in screenshot.
		 */
		public int bpp;

		/**
		 * The pixel data.
		 */
		public Buffer pixels;

		/**
		 * Validates screenshot.
		 * @return	whether screenshot data is valid
		 */
		public boolean isValid()
		{
			return pixels != null && pixels.capacity() != 0 && pixels.limit() != 0 && width > 0 && height > 0;
		}
	}

	/**
	 * The name of the native process.
	 */
	private static final String NATIVE_PROCESS_NAME = "asl-native";
	/**
	 * The supposed port of native screenshot service.
	 */
	private static final int NATIVE_PORT = 42380;
	/**
	 * The timeout for native connect.
	 */
	private static final int NATIVE_CONNECT_TIMEOUT = 1000;
	/**
	 * The size of screenshot buffer.
	 */
	private static final int SCREENSHOT_BUFFER_SIZE = 8192;

	/**
	 * Private constructor thet prevents the cosntruction of {@link Screenshots}.
	 */
	private Screenshots()
	{
	}

	/**
	 * Saves given screenshot on the disk.
	 * @param context		the {@link Context} to be used
	 * @param screenshot	the screenshot to save
	 * @return				the path to saved file or {@code null} in case of error
	 */
	static String saveScreenshot(Context context, Screenshot screenshot)
	{
		if (screenshot == null || !screenshot.isValid()) return null;

		// Convert screenshot (which is RAW data) to Bitmap
		Bitmap.Config config = screenshot.bpp == 16 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
		// Any bpp other than 16 is treated as 32-bit ARGB. copyPixelsFromBuffer reads from the
		// buffer's position, which retrieveRawScreenshot resets to 0. A buffer too small for the
		// bitmap throws.
		Bitmap bmp = Bitmap.createBitmap(screenshot.width, screenshot.height, config);
		bmp.copyPixelsFromBuffer(screenshot.pixels);

		ScreenCondition sc = new ScreenCondition(context);
		final int rot = sc.getScreenRotation();
		if (rot != 0)
		{
			Matrix matrix = new Matrix();
			// Rotating by the negative of the screen rotation undoes it. A rotation of 90 or 270
			// swaps width and height.
			matrix.postRotate(-rot);
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		}

		String result = null;
		try {
			final String screenFilename = Files.getRandomName("native_screen_", ".png");
			// openFileOutput writes into getFilesDir, so outFile names the same file that is
			// written below.
			File outFile = new File(context.getFilesDir(), screenFilename);
			FileOutputStream fos = context.openFileOutput(screenFilename, Context.MODE_PRIVATE);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			// The bitmap cannot be used after recycle.
			bmp.recycle();

			LibLog.d(TAG, "Screenshot saved at: " + outFile.toString());

			result = outFile.toString();
		} catch (IOException e) {
		}

		return result;
	}

	/**
	 * Retrieves raw data from native screenshot helper.
	 * @return	the raw screenshot data or {@code null} in case of error
	 */
	static Screenshot retrieveRawScreenshot()
	{
		Screenshot screenshot = null;

		// Reading screenshots from the native helper through the local socket
		try {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress("localhost", NATIVE_PORT), NATIVE_CONNECT_TIMEOUT);
			OutputStream os = socket.getOutputStream();
			// The request is the bare ASCII word, with no terminator.
			os.write("SCREEN".getBytes("ASCII"));

			final InputStream is = socket.getInputStream();

			// Header "width height bpp", terminated by 0 or end of stream
			StringBuilder sb = new StringBuilder();
			for (;;)
			{
				final int c = is.read();
				// Each byte is cast to char, so the header must be single-byte text.
				if (c == -1 || c == 0) break;
				sb.append((char)c);
			}

			final String[] screenData = sb.toString().split(" ");
			if (screenData.length >= 3)
			{
				screenshot = new Screenshot();
				screenshot.width = Integer.parseInt(screenData[0]);
				screenshot.height = Integer.parseInt(screenData[1]);
				screenshot.bpp = Integer.parseInt(screenData[2]);

				// For example, the header "480 800 16" gives 480 * 800 * 16 / 8 = 768000 bytes.
				// Fields after the third are ignored.
				ByteBuffer bytes = ByteBuffer.allocate(screenshot.width * screenshot.height * screenshot.bpp / 8);
				// Buffered input stream on top of socket input stream
				final InputStream buffered = new BufferedInputStream(is, SCREENSHOT_BUFFER_SIZE);
				Files.read(buffered, bytes.array());
				// The position goes back to 0 so the pixels are read from the start.
				bytes.position(0);
				screenshot.pixels = bytes;
			}
		} catch (IOException e) {
			// A missing helper (a refused or timed-out connect) gives null.
			return null;
		}

		return screenshot;
	}

    /**
     * Takes screenshot through the instrumentation, if it is available; else, when the app itself
     * started the SDK, draws the current activity's window.
     *
     * @param context	the context, must not be null
     * @param screenShotCallback	the callback to run after screenshot is taken
     */
	public static void takeScreenshot(final Context context, final ScreenShotCallback screenShotCallback)
	{
		if (context == null) throw new IllegalArgumentException("Context must not be null");

		// Instrumentation takes precedence when present. With neither instrumentation nor a
		// current activity, the callback is never run.
		if (Garbero.getInstrumentation() != null)
		{
			Garbero.getInstrumentation().takeScreenshot(screenShotCallback);
		}
		else if (Garbero.getCurrentActivity() != null)
		{
			// The callback receives null if writing the file failed.
			screenShotCallback.screenShotTaken(drawActivity(Garbero.getCurrentActivity()));
		}
	}

	/**
	 * Draws the activity's root view into a PNG in the app's files; returns its path, or null.
	 */
	private static String drawActivity(Activity activity)
	{
		View view = activity.getWindow().getDecorView().getRootView();
		// createBitmap rejects zero sizes, which a view reports before layout, so each side is at
		// least 1. RGB_565 drops alpha.
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.RGB_565);
		view.draw(new Canvas(bmp));
		String name = Files.getRandomName("garbero_screen_", ".png");
		try {
			OutputStream os = activity.openFileOutput(name, Context.MODE_PRIVATE);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();
		} catch (IOException e) {
			return null;
		}
		return new File(activity.getFilesDir(), name).getAbsolutePath();
	}
}
