/*
 * Holds one session's settings: login credentials, app key and version, an initial condition kept
 * as JSON text, a session key, bootstrap data and a test cycle. Most fields are set only by a
 * constructor; the timestamp, session key and test cycle can change afterwards.
 */
package com.garbero.android.common;

import com.garbero.android.session.TestCycle;

public final class SessionInfo {

    private static final String TAG = SessionInfo.class.getSimpleName();
    
	/**
	 * Stays NaN until a constructor or setTimestamp supplies a time.
	 */
	private double timestamp = Double.NaN;
	private String email;
	private String password;
	private String appKey;
	private Version appVersion;
	private String initialCondition;
	private String sessionKey = null;
	private Bootstrap bootstrap;
	private TestCycle testCycle;

	public SessionInfo() { }

	public SessionInfo(double timestamp, String email, String password,
			String appKey, Version appVersion, String initialCondition,
			String sessionKey, Bootstrap bootstrap, TestCycle testCycle) {
		this.timestamp = timestamp;
		this.email = email;
		this.password = password;
		this.appKey = appKey;
		this.appVersion = appVersion;
		this.initialCondition = initialCondition;
		this.sessionKey = sessionKey;
		this.bootstrap = bootstrap;
		this.testCycle = testCycle;
	}

	public double getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(double timestamp) {
		this.timestamp = timestamp;
	}

	public String getEmail() {
		return email;
	}

	public String getPassword() {
		return password;
	}

	public String getAppKey() {
		return appKey;
	}

	public Version getAppVersion() {
		return appVersion;
	}

	public String getInitialCondition() {
		return initialCondition;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(String newSessionKey) {
		// The constructors accept a null key, but this setter only ever replaces it with a
		// non-null one.
		if (newSessionKey == null) {
			throw new IllegalArgumentException("New session key cannot be null");
		}
		sessionKey = newSessionKey;
	}

	public Bootstrap getBootstrap() {
		return bootstrap;
	}

	/**
	 * Stores the tree as its minified JSON text, so getInitialCondition returns a string such as
	 * {"a":1}. A null tree throws NullPointerException, and a bare null argument is ambiguous
	 * between this overload and the String one, so it needs a cast.
	 */
	public SessionInfo(double timestamp, String email, String password,
			String appKey, Version appVersion, Tree initialCondition,
			String sessionKey, Bootstrap bootstrap, TestCycle testCycle) {
		this(timestamp, email, password, appKey, appVersion,
				initialCondition.toMinifiedJSON(), sessionKey, bootstrap, testCycle);
	}

	public TestCycle getTestCycle() {
		return testCycle;
	}
	
	public void setTestCycle(TestCycle testCycle) {
		this.testCycle = testCycle;
	}

}
