/*
 * Holds an application's name, version and API key, all set once by the constructor.
 */
package com.garbero.android.common;

public final class AppInfo {
	private String name;
	private Version version;
	private String apiKey;

	public String getName() {
		return name;
	}

	public Version getVersion() {
		return version;
	}

	public String getApiKey() {
		return apiKey;
	}

	public AppInfo(String name, Version version, String apiKey) {
		this.name = name;
		this.version = version;
		this.apiKey = apiKey;
	}

	public String getFullName() {
		String res = name;
		// Appends a space and the version name only when that name is non-empty, e.g. "Demo" with
		// "1.2" gives "Demo 1.2".
		if (version.getName().length() > 0) {
			res += " " + version.getName();
		}
		return res;
	}
}
