// Stand-in for the sauronsoftware Base64 library (not served by any registry): the one member the SDK calls, on the JDK's encoder.
package it.sauronsoftware.base64;

import java.nio.charset.StandardCharsets;

public class Base64 {

	/** Encodes the string's UTF-8 bytes, on one line. */
	public static String encode(String string) {
		return java.util.Base64.getEncoder().encodeToString(string.getBytes(StandardCharsets.UTF_8));
	}
}
