// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smack;

/**
 * Library-wide settings.
 */
public final class SmackConfiguration {

	private static int packetReplyTimeout = 5000;

	private SmackConfiguration() {
	}

	/** Milliseconds to wait for a reply (5000). */
	public static int getPacketReplyTimeout() {
		return packetReplyTimeout;
	}
}
