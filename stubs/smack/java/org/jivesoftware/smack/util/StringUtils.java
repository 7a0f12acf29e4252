// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smack.util;

import java.util.Random;

/**
 * XML escaping, base64 and JID helpers.
 */
public class StringUtils {

	private static final Random random = new Random();
	private static final char[] LETTERS =
			"0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	private StringUtils() {
	}

	/** Escapes &amp;, &lt;, &gt;, " and ' ; null stays null. */
	public static String escapeForXML(String string) {
		if (string == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(string.length() + 16);
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			switch (c) {
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '&':
				out.append("&amp;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&apos;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}

	public static String encodeBase64(byte[] data) {
		if (data == null) {
			return null;
		}
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/** Decodes base64 text; line breaks and other whitespace are ignored. */
	public static byte[] decodeBase64(String data) {
		if (data == null) {
			return null;
		}
		return java.util.Base64.getMimeDecoder().decode(data);
	}

	public static String randomString(int length) {
		char[] buf = new char[length];
		synchronized (random) {
			for (int i = 0; i < length; i++) {
				buf[i] = LETTERS[random.nextInt(LETTERS.length)];
			}
		}
		return new String(buf);
	}

	/** "user@host/res" -> "user@host". */
	public static String parseBareAddress(String jid) {
		if (jid == null) {
			return null;
		}
		int slash = jid.indexOf('/');
		return slash < 0 ? jid : slash == 0 ? "" : jid.substring(0, slash);
	}

}
