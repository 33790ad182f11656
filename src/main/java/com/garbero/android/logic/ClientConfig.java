package com.garbero.android.logic;

import android.content.Context;

import com.garbero.android.Garbero;
import com.garbero.android.Log;
import com.garbero.android.util.LibLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Holds the client's logging configuration and settings.
 *
 */
public final class ClientConfig {

	private static final String TAG = ClientConfig.class.getSimpleName();
	private static final String STATIC_CONFIG_FILE = "garbero";

	/**
	 * Defaults applied by the constructor; load() overrides them only when the raw config resource
	 * exists and reads without an IOException.
	 */
	private static final boolean GARBERO_DISABLED = false;
	private static final boolean CLIENT_LOGGING = true;
	private static final boolean CHECK_EMULATOR = true;
	private static final boolean IGNORE_INSTRUMENTATION = false;
	private static final boolean ANONYMOUS_MODE = false;
	private static final boolean ALLOW_FEEDBACK = true;
	private static final boolean IGNORE_UPDATES = false;
	private static final boolean USE_ANDROID_RESOURCES = false;
	private static final boolean WITH_UTEST = false;
	private static final String SERVER_URL = "https://backend.example/";

	/**
	 * Lazily created singleton; get() has no synchronization, so concurrent first calls could each
	 * construct a separate instance.
	 */
	private static ClientConfig instance = null;

	private boolean garberoDisabled;
	private boolean clientLogging;
	private boolean checkEmulator;
	private boolean ignoreInstrumentation;
	private boolean anonymousMode;
	private boolean allowFeedback;
	private boolean ignoreUpdates;
	private boolean useAndroidResources;
	private boolean withUtest;
	private String serverUrl;

	/**
	 * Starts false in the constructor; load() sets it once the configuration resource has been read.
	 */
	private boolean configLoaded;

	private ClientConfig() {
		garberoDisabled = GARBERO_DISABLED;
		clientLogging = CLIENT_LOGGING;
		checkEmulator = CHECK_EMULATOR;
		ignoreInstrumentation = IGNORE_INSTRUMENTATION;
		anonymousMode = ANONYMOUS_MODE;
		allowFeedback = ALLOW_FEEDBACK;
		ignoreUpdates = IGNORE_UPDATES;
		useAndroidResources = USE_ANDROID_RESOURCES;
		withUtest = WITH_UTEST;
		serverUrl = SERVER_URL;
		configLoaded = false;
	}

	/**
	 * Gets whether Garbero is disabled.
	 *
	 * @return true if Garbero is disabled.
	 */
	public boolean isGarberoDisabled() {
		return garberoDisabled;
	}

	/**
	 * Gets whether client logging is enabled.
	 *
	 * @return true if client logging is enabled.
	 */
	public boolean isClientLoggingEnabled() {
		return clientLogging;
	}

	/**
	 * Gets whether Garbero should check for emulator.
	 *
	 * @return true if Garbero should check for emulator.
	 */
	public boolean checkForEmulator() {
		return checkEmulator;
	}

	/**
	 * Gets whether Garbero should ignore the instrumentation class assigned in the manifest.
	 *
	 * @return true if Garbero should ignore the instrumentation class.
	 */
	public boolean ignoresInstrumentation() {
		return ignoreInstrumentation;
	}

	/**
	 * Gets whether Garbero should switch to anonymous mode.
	 *
	 * @return true if Garbero should switch to anonymous mode.
	 */
	public boolean isInAnonymousMode() {
		return anonymousMode;
	}

	/**
	 * Gets whether Garbero should allow feedback submissions.
	 *
	 * @return true if Garbero should allow feedback submissions.
	 */
	public boolean allowsFeedback() {
		return allowFeedback;
	}

	/**
	 * Gets whether Garbero should ignore updates.
	 *
	 * @return true if Garbero should ignore updates.
	 */
	public boolean ignoresUpdates() {
		return ignoreUpdates;
	}

	/**
	 * Gets whether Garbero should use Android resources.
	 *
	 * @return true if Garbero should use Android resources.
	 */
	public boolean usesAndroidResources() {
		return useAndroidResources;
	}

	/**
	 * @return true if config was loaded
	 */
	public boolean isConfigLoaded() {
		return configLoaded;
	}

	/**
	 * Gets the configuration instance.
	 *
	 * @return the configuration instance.
	 */
	public static ClientConfig get() {
		// The first call creates the instance with the compiled-in defaults; nothing is read from
		// resources until load() runs.
		if (instance == null) {
			instance = new ClientConfig();
		}
		return instance;
	}

	/**
	 * Loads the configuration from the static configuration file in the application's raw resources.
	 *
	 * @param context
	 *            the Android context.
	 */
	public void load(final Context context) {

		LibLog.d(TAG, "Loading configuration");

		// First try to load from raw resources in the application package
		int configResId = context.getResources().getIdentifier(STATIC_CONFIG_FILE, "raw", context.getPackageName());
		if (configResId > 0) {

			LibLog.d(TAG, "Reading configuration from raw resources using res id = " + configResId);
			try {
				final InputStream is = context.getResources().openRawResource(configResId);

				try {
					final Properties props = new Properties();
					props.load(is);
					LibLog.d(TAG, "Properties read: " + props);

					// A missing MODE key means QA. An unknown value applies no mode, leaving the
					// flags it would set as they are.
					final String mode = props.getProperty("MODE", "QA");
					try {
						final Garbero.Mode parsedMode = Garbero.Mode.valueOf(mode);
						// The mode is applied before the keys below are read, so it supplies the
						// fallback for ANONYMOUS_MODE, ALLOW_FEEDBACK and IGNORE_UPDATES. An explicit
						// key still wins: MODE=Silent with ALLOW_FEEDBACK=true leaves feedback
						// allowed.
						setMode(parsedMode);
					} catch (final IllegalArgumentException e) {
						// ignored: an unknown mode, e.g. in lowercase, keeps the flags held
					}

					// These keys fall back to fixed strings, not current fields. Any value other
					// than "true" (case-insensitive) parses as false.
					garberoDisabled = Boolean.parseBoolean(props.getProperty("GARBERO_DISABLED", "false"));
					ignoreInstrumentation = Boolean.parseBoolean(props.getProperty("IGNORE_INSTRUMENTATION", "false"));
					useAndroidResources = Boolean.parseBoolean(props.getProperty("ANDROID_RESOURCES", "false"));
					anonymousMode = Boolean.parseBoolean(props.getProperty("ANONYMOUS_MODE", Boolean.toString(anonymousMode)));
					allowFeedback = Boolean.parseBoolean(props.getProperty("ALLOW_FEEDBACK", Boolean.toString(allowFeedback)));
					ignoreUpdates = Boolean.parseBoolean(props.getProperty("IGNORE_UPDATES", Boolean.toString(ignoreUpdates)));
					// A config file without CLIENT_LOGGING keeps the compiled-in default.
					clientLogging = Boolean.parseBoolean(props.getProperty("CLIENT_LOGGING", Boolean.toString(CLIENT_LOGGING)));
					checkEmulator = Boolean.parseBoolean(props.getProperty("CHECK_EMULATOR", "true"));
					withUtest = Boolean.parseBoolean(props.getProperty("WITH_UTEST", "false"));
					serverUrl = props.getProperty("SERVER_URL", SERVER_URL);
					configLoaded = true;


				} finally {
					// Closing sits in finally, so the stream is released even when parsing
					// throws.
					is.close();
				}

			} catch (final IOException e) {
				LibLog.d(TAG, "Exception while reading configuration." + e, e);
			}
		} else {
			LibLog.d(TAG, "Cannot read properties from raw resources: " + configResId);
		}

		LibLog.d(TAG, "Loaded configuration");

	}

	public void setMode(final Garbero.Mode mode) {
		// Market changes no flags, so the values already held stay as they are.
		switch (mode) {
		case QA:
			setQaMode();
			break;
		case Silent:
			setSilentMode();
			break;
		case Market:
			Log.w(TAG, "Market mode is not yet implemented");
			break;
		default:
			break;
		}
	}

	private void setQaMode() {
		anonymousMode = false;
		allowFeedback = true;
		ignoreUpdates = false;
	}

	private void setSilentMode() {
		anonymousMode = true;
		allowFeedback = false;
		ignoreUpdates = true;
	}

	public void setAllowFeedback(final boolean feedback) {
		allowFeedback = feedback;
	}

	public void setWithUtest(boolean withUtest) {
		this.withUtest = withUtest;
	}

	public boolean getWithUtest() {
		return withUtest;
	}

	/**
	 * @return the backend's base address, ending in "/"
	 */
	public String getServerUrl() {
		return serverUrl;
	}
}
