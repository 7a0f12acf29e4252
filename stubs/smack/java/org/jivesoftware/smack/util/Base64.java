// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smack.util;

/**
 * Base64 decoding, as {@link StringUtils#decodeBase64(String)}.
 */
public class Base64 {

	private Base64() {
	}

	public static byte[] decode(String s) {
		return StringUtils.decodeBase64(s);
	}
}
