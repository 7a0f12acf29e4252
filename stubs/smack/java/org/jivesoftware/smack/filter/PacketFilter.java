// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

/**
 * Decides which packets a listener or collector gets.
 */
public interface PacketFilter {

	boolean accept(Packet packet);
}
