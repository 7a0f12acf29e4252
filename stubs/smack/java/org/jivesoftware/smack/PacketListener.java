// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Packet;

/**
 * Gets the packets its filter accepts, on the connection's listener thread (never on the reader
 * thread, so it may block).
 */
public interface PacketListener {

	void processPacket(Packet packet);
}
