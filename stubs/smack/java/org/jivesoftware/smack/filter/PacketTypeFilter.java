// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

/**
 * Accepts packets that are instances of a class (subclasses included).
 */
public class PacketTypeFilter implements PacketFilter {

	private final Class<?> packetType;

	public PacketTypeFilter(Class<?> packetType) {
		this.packetType = packetType;
	}

	public boolean accept(Packet packet) {
		return packetType.isInstance(packet);
	}
}
