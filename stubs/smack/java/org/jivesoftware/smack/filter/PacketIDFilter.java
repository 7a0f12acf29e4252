// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

/**
 * Accepts packets with the given id.
 */
public class PacketIDFilter implements PacketFilter {

	private final String packetID;

	public PacketIDFilter(String packetID) {
		if (packetID == null) {
			throw new IllegalArgumentException("Packet ID cannot be null.");
		}
		this.packetID = packetID;
	}

	public boolean accept(Packet packet) {
		return packetID.equals(packet.getPacketID());
	}
}
