// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smack;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

/**
 * Queues the packets its filter accepts (fed on the reader thread, before any listener runs) until
 * they are taken with nextResult.
 */
public class PacketCollector {

	private static final int MAX_SIZE = 5000;

	private final PacketFilter packetFilter;
	private final LinkedBlockingQueue<Packet> resultQueue = new LinkedBlockingQueue<Packet>();
	private final Connection connection;
	private volatile boolean cancelled = false;

	protected PacketCollector(Connection connection, PacketFilter packetFilter) {
		this.connection = connection;
		this.packetFilter = packetFilter;
	}

	public void cancel() {
		if (!cancelled) {
			cancelled = true;
			connection.removePacketCollector(this);
		}
	}

	/** The next packet, or null when none came within the timeout (ms). */
	public Packet nextResult(long timeout) {
		try {
			return resultQueue.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}

	protected void processPacket(Packet packet) {
		if (packet == null) {
			return;
		}
		if (packetFilter == null || packetFilter.accept(packet)) {
			while (resultQueue.size() >= MAX_SIZE) {
				resultQueue.poll();
			}
			resultQueue.add(packet);
		}
	}
}
