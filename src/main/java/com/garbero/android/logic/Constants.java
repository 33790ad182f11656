/*
 * Fixed values shared across the library: preference keys and empty defaults for stored
 * credentials, the service host with its request paths and anonymous address, and timing and size
 * limits.
 */
package com.garbero.android.logic;

/** constants for entire library */
public final class Constants {

	private  Constants() {
		// can't instantiate this class
	}
	
	public static final boolean USE_SSL = true;

	
	public static final String CACHE_FILE = "garbero";
	public static final String PREF_ENABLED = "enabled";
	public static final String PREF_EMAIL = "email";
	public static final String PREF_PASSWORD = "password";
	
	public static final String DEFAULT_PASSWORD = "";
	public static final String DEFAULT_EMAIL = "";
	public static final String SERVER = "service-host.example";
	public static final String MESSAGES_TARGET = "device/messages";
	public static final String LOGIN_TARGET = "device/login";
	public static final String IDENTIFY_TARGET = "device/identify";

	public static final String ANONYMOUS_EMAIL = "anonymous@service-host.example";
	
	public static final long MESSAGE_POST_INTERVAL = 60;
	public static final long LOGIN_DELAY = 6;
	
	/**
	 * 400 << 10 is 400 * 1024 = 409,600.
	 */
	public static final long MAX_MESSAGES_SIZE = 400 << 10;
}
