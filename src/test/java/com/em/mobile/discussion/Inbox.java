package com.em.mobile.discussion;

import com.em.mobile.AppHost;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;

/** The messages a peer client receives. */
final class Inbox {

	final List<Message> got = new CopyOnWriteArrayList<>();

	Inbox(XMPPConnection peer) {
		peer.addPacketListener(p -> got.add((Message) p), new PacketTypeFilter(Message.class));
	}

	/** Runs the host until a message with this body has arrived; null if none did. */
	Message await(AppHost host, String body) {
		Message[] found = new Message[1];
		host.runUntil(10000, () -> {
			for (Message m : got) {
				if (body.equals(m.getBody())) {
					found[0] = m;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}
}
