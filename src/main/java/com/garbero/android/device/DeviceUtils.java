package com.garbero.android.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.garbero.android.util.Strings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Provides helper device-specific methods.
 * 
 */
public final class DeviceUtils {

	private DeviceUtils() {
		/* disallow instantiation */
	}

	/**
	 * Returns device ID. The device ID is not guaranteed to be truly unique.
	 * 
	 * @param context
	 *            execution context
	 * @return device ID, Android ID or random string if neither is available
	 * @throws IllegalArgumentException
	 *             if {@code null} context is passed
	 */
	public static String getDeviceId(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}

		TelephonyManager teleMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Device ID, then Android ID, then a random string, in that order; the result is never
		// null unless randomString returns null.
		String devId = teleMgr.getDeviceId();

		if (devId == null) {
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (androidId != null) {
				devId = androidId;
			} else {
				devId = Strings.randomString();
			}
		}

		return devId;
	}

	/**
	 * Returns specified Android system property or {@code null} if property is undefined.
	 * 
	 * @param context
	 *            execution context
	 * @param key
	 *            the name of Android system property to get
	 * @return requested system property or {@code null} if exception occurred or property is not defined
	 * @throws IllegalArgumentException
	 *             if null context is passed
	 */
	public static String getSystemProperty(Context context, final String key) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null");
		}
		String value = null;
		// any failure while reading the property leaves the value null
		try {
			// The class is loaded by name through reflection because it is not part of the public
			// SDK. Every failure below is swallowed, so callers can't tell an undefined property
			// from a failed lookup.
			Class<?> propClass = context.getClassLoader().loadClass("android.os.SystemProperties");
			try {
				Class<?>[] paramTypes = { String.class };
				Method getPropMethod = propClass.getMethod("get", paramTypes);
				// The method is static, so the receiver passed to invoke is ignored.
				value = (String) getPropMethod.invoke(propClass, key);
			} catch (SecurityException e) {
			} catch (IllegalArgumentException e) {
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		} catch (ClassNotFoundException e) {
		}

		return value;
	}

	/**
	 * Returns {@code true} if the application is running in Android emulator, returns {@code false} if it is executed on
	 * real device.
	 * 
	 * @param context
	 *            execution context
	 * @return whether application is executed on an emulator or real device
	 * @throws IllegalArgumentException
	 *             if {@code null} context is passed
	 */
	public static boolean isEmulator(Context context) {
		// These build checks run before the context null check, so on a matching build a null
		// context returns true instead of throwing.
		String[] buildProducts = { "google_sdk", "sdk", "generic" };
		for (String bp : buildProducts) {
			if (Build.PRODUCT.equals(bp)) {
				return true;
			}
			if ((Build.BRAND != null) && (Build.BRAND.equals("generic"))) {
				return true;
			}
			if (Build.FINGERPRINT.startsWith("generic")) {
				return true;
			}
		}

		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}

		String qemu = DeviceUtils.getSystemProperty(context, "ro.kernel.qemu");
		// Only a numeric value equal to 1 marks an emulator; an empty or non-numeric value falls
		// through to the next check.
		if ((qemu != null) && (qemu.length() != 0)) {
			try {
				int isEmu = Integer.parseInt(qemu);
				if (isEmu == 1) {
					return true;
				}
			} catch (NumberFormatException e) {
				/* No problem here */
			}
		}

		// Returns false when an Android ID exists and either telephony reports no software version,
		// as on a Wi-Fi-only tablet, or the operator name is not "Android"; every other combination
		// reaches the final true.
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId != null) {
			TelephonyManager teleMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (teleMgr.getDeviceSoftwareVersion() != null) {
				String operatorName = teleMgr.getNetworkOperatorName();
				if ((operatorName == null) || (!operatorName.equals("Android"))) {
					return false;
				}
			} else {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns {@code true} if the specified API version is supported on Android, returns {@code false} otherwise.
	 * 
	 * @param version
	 *            specified API version
	 * @return whether specified API version is supported
	 */
	public static boolean supportsApiVersion(int version) {
		// SDK is a string, e.g. "8" parses to 8, which supports version 5 (ECLAIR).
		return Integer.parseInt(Build.VERSION.SDK) >= version;
	}

}
