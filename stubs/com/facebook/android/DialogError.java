// Stand-in for the old Facebook SDK's DialogError: an error with a message.
package com.facebook.android;

public class DialogError extends Throwable {
	/**
	 * Takes only a message here; the SDK's DialogError also takes an error code and failing URL.
	 */
	public DialogError(String message) {
		super(message);
	}
}
