package com.garbero.android.device.conditions;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.garbero.android.common.Tree;

import java.lang.reflect.Method;

/**
 * Wrapper class around device display details (e.g. resolution, density, orientation)
 * 
 */
public class ScreenCondition extends Condition {

	/**
	 * Null until the first asTree call, which reads display size and rotation at that moment. The
	 * pixel format is read in the constructor.
	 */
	private Tree resultTree = null;
	private WindowManager windowManager;
	private Display defaultDisplay;
	private DisplayMetrics displayMetrics;
	private PixelFormat pixelFormat;

	/**
	 * Class constructor fetching device screen details like orientation, resolution and display metrics.
	 * 
	 * @param context
	 *            execution context
	 */
	public ScreenCondition(Context context) {
		super(context);

		createObjects(context);
	}

	@Override
	public Tree asTree() {
		if (resultTree == null) {
			resultTree = new Tree();
			fetchScreenConditionInfo();
		}
		return resultTree;
	}

	private void createObjects(Context context) {
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		defaultDisplay = windowManager.getDefaultDisplay();
		displayMetrics = context.getResources().getDisplayMetrics();
		pixelFormat = new PixelFormat();
		// Fills bitsPerPixel, which fetchResolution uses for the colour count.
		PixelFormat.getPixelFormatInfo(defaultDisplay.getPixelFormat(), pixelFormat);
	}

	private void fetchScreenConditionInfo() {
		fetchResolution();
		fetchOrientation();
	}

	private void fetchResolution() {

		resultTree.setValue("width", defaultDisplay.getWidth());
		resultTree.setValue("height", defaultDisplay.getHeight());
		resultTree.setValue("density", displayMetrics.density);
		// 2L << (bits - 1) equals 2^bits, e.g. 16 bits give 65536 and 32 bits 4294967296.
		resultTree.setValue("colors", 2L << (pixelFormat.bitsPerPixel - 1));
	}

	private void fetchOrientation() {
		String orientation = getScreenOrientation();
		if (orientation != null) {
			resultTree.setValue("orientation", orientation);
		}

		// Rotation is always written, while orientation is written only when it maps to a name.
		resultTree.setValue("rotation", getScreenRotation());
	}

	/**
	 * Maps integer representing the type of screen orientation to human-readable string.
	 * 
	 * @return screen orientation type
	 */
	private static String mapScreenOrientation(int orientation) {
		String orientationName;
		switch (orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			orientationName = "landscape";
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			orientationName = "portrait";
			break;
		case Configuration.ORIENTATION_UNDEFINED:
			orientationName = "undefined";
			break;
		case Configuration.ORIENTATION_SQUARE:
			orientationName = "square";
			break;
		default:
			orientationName = null;
			break;
		}
		return orientationName;
	}

	/**
	 * Checks the type of screen orientation.
	 * 
	 * @return screen orientation type or null, if failed to determine
	 */
	public String getScreenOrientation() {
		int orientation;
		int width = defaultDisplay.getWidth();
		int height = defaultDisplay.getHeight();
		// Equal width and height count as square.
		if (width > height) {
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		} else if (height > width) {
			orientation = Configuration.ORIENTATION_PORTRAIT;
		} else if (width == height) {
			orientation = Configuration.ORIENTATION_SQUARE;
		} else {
			orientation = Configuration.ORIENTATION_UNDEFINED;
		}
		return mapScreenOrientation(orientation);
	}

	/**
	 * Checks the rotation of the screen in degrees. Doesn't take into account rotations > 270 degrees, returns only
	 * multiplicities of 90 degrees.
	 * 
	 * @return rotation of the screen in degrees
	 */
	public int getScreenRotation() {
		// Display.getRotation is looked up reflectively so this also runs where it is missing.
		// Only a missing method falls back to the orientation guess; any other failure leaves 0.
		int rotation = 0;

		try {
			rotation = getFroyoScreenRotation();
		} catch (NoSuchMethodException e) {
			rotation = getFallbackScreenRotation();
		} catch (Exception e) {
			/* Let it be zero */
		}

		return rotation;
	}

	/**
	 * Returns device rotation using {@code Display.getRotation()}. This method is not safe, as it includes dynamic
	 * method calls, and can thus throw a {@link NoSuchMethodException}.
	 */
	private int getFroyoScreenRotation() throws Exception {
		int rotation;

		Class<?> displayClass = defaultDisplay.getClass();

		Method getRotation = displayClass.getMethod("getRotation");
		// invoke returns a boxed Integer, which is unboxed here.
		int rot = (Integer) getRotation.invoke(defaultDisplay);

		switch (rot) {
		case Surface.ROTATION_90:
			rotation = 90;
			break;
		case Surface.ROTATION_180:
			rotation = 180;
			break;
		case Surface.ROTATION_270:
			rotation = 270;
			break;
		// ROTATION_0 and any unexpected value both give 0.
		default:
			rotation = 0;
			break;
		}

		return rotation;
	}

	/**
	 * Returns device rotation when {@link #getFroyoScreenRotation()} is not available. This method assumes that there
	 * is only 0 or 90 degrees rotation, derived from the screen orientation.
	 */
	private int getFallbackScreenRotation() {
		String orientation = getScreenOrientation();
		// Only landscape maps to 90, so the fallback never reports 180 or 270.
		if (orientation != null && orientation.equals("landscape")) {
			return 90;
		} else {
			return 0;
		}
	}

}
