// Stand-in for the old Facebook SDK's FacebookError: an error with a message.
package com.facebook.android;

public class FacebookError extends Throwable {
	/**
	 * The SDK's FacebookError also has a constructor that takes an error type and code.
	 */
	public FacebookError(String message) {
		super(message);
	}
}
