// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smackx.muc;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.MUCUser;

/**
 * A multi-user chat room, as far as the app uses one: join with a nickname (waiting for the
 * room's presence for it), leave, the occupants from the room's presence (joined / left), and the
 * invitation listeners of a connection. Room messages reach the app through the ChatManager.
 */
public class MultiUserChat {

	private static final Map<Connection, List<InvitationListener>> invitationListeners =
			new WeakHashMap<Connection, List<InvitationListener>>();

	private final Connection connection;
	private final String room;
	private String nickname = null;
	private boolean joined = false;
	private final Map<String, Occupant> occupants = new ConcurrentHashMap<String, Occupant>();
	private final List<ParticipantStatusListener> participantStatusListeners =
			new CopyOnWriteArrayList<ParticipantStatusListener>();
	private PacketListener presenceListener;

	public MultiUserChat(Connection connection, String room) {
		this.connection = connection;
		this.room = room.toLowerCase();
	}

	/**
	 * Calls the listeners for every message carrying a muc#user invite: room = the message's from.
	 */
	public static void addInvitationListener(final Connection conn, InvitationListener listener) {
		List<InvitationListener> list;
		synchronized (invitationListeners) {
			list = invitationListeners.get(conn);
			if (list == null) {
				final List<InvitationListener> created = new CopyOnWriteArrayList<InvitationListener>();
				invitationListeners.put(conn, created);
				list = created;
				conn.addPacketListener(new PacketListener() {
					public void processPacket(Packet packet) {
						MUCUser mucUser = getMUCUser(packet);
						MUCUser.Invite invite = mucUser.getInvite();
						for (InvitationListener l : created) {
							l.invitationReceived(conn, packet.getFrom(), invite.getFrom(), invite.getReason(),
									mucUser.getPassword(), (Message) packet);
						}
					}
				}, new PacketFilter() {
					public boolean accept(Packet packet) {
						if (!(packet instanceof Message)) {
							return false;
						}
						MUCUser mucUser = getMUCUser(packet);
						return mucUser != null && mucUser.getInvite() != null
								&& ((Message) packet).getType() != Message.Type.error;
					}
				});
			}
		}
		if (!list.contains(listener)) {
			list.add(listener);
		}
	}

	private static MUCUser getMUCUser(Packet packet) {
		PacketExtension ext = packet.getExtension("x", MUCUser.NAMESPACE);
		return ext instanceof MUCUser ? (MUCUser) ext : null;
	}

	/**
	 * Sends presence to room/nickname and waits for the room's presence for it.
	 */
	public synchronized void join(String nickname) throws XMPPException {
		if (joined) {
			leave();
		}
		// This stub has no blank-nickname check: Smack's join throws IllegalArgumentException for
		// a null or empty nickname, while this one builds "room/null" or "room/" and sends
		// presence to it.
		final String occupantJid = room + "/" + nickname;
		this.nickname = nickname;
		startPresenceListener();
		Presence presence = new Presence(Presence.Type.available);
		presence.setTo(occupantJid);
		presence.addExtension(new PacketExtension() {
			public String getElementName() {
				return "x";
			}

			public String getNamespace() {
				return "http://jabber.org/protocol/muc";
			}

			public String toXML() {
				return "<x xmlns=\"http://jabber.org/protocol/muc\"/>";
			}
		});
		PacketCollector collector = connection.createPacketCollector(new PacketFilter() {
			public boolean accept(Packet packet) {
				return packet instanceof Presence && occupantJid.equalsIgnoreCase(packet.getFrom());
			}
		});
		connection.sendPacket(presence);
		Presence response = (Presence) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		if (response == null) {
			throw new XMPPException("No response from server.");
		}
		if (response.getError() != null) {
			throw new XMPPException(response.getError());
		}
		joined = true;
	}

	/** Sends unavailable presence to the room and forgets the occupants. */
	public synchronized void leave() {
		// Smack's leave returns at once when not joined and clears the nickname afterwards. This
		// stub keeps the nickname and sends unavailable presence whenever one is set, even after a
		// join that failed or an earlier leave.
		if (nickname != null) {
			Presence presence = new Presence(Presence.Type.unavailable);
			presence.setTo(room + "/" + nickname);
			connection.sendPacket(presence);
		}
		if (presenceListener != null) {
			connection.removePacketListener(presenceListener);
			presenceListener = null;
		}
		occupants.clear();
		joined = false;
	}

	/** The occupant with this room JID (room/nick), or null. */
	public Occupant getOccupant(String user) {
		return occupants.get(user);
	}

	public void addParticipantStatusListener(ParticipantStatusListener listener) {
		if (!participantStatusListeners.contains(listener)) {
			participantStatusListeners.add(listener);
		}
	}

	public void removeParticipantStatusListener(ParticipantStatusListener listener) {
		participantStatusListeners.remove(listener);
	}

	private void startPresenceListener() {
		if (presenceListener != null) {
			return;
		}
		presenceListener = new PacketListener() {
			public void processPacket(Packet packet) {
				Presence presence = (Presence) packet;
				String from = presence.getFrom();
				boolean self = (room + "/" + nickname).equalsIgnoreCase(from);
				if (presence.getType() == Presence.Type.available) {
					MUCUser mucUser = getMUCUser(presence);
					MUCUser.Item item = mucUser != null ? mucUser.getItem() : null;
					Occupant occupant = new Occupant(item != null ? item.getRole() : null);
					Occupant old = occupants.put(from, occupant);
					if (old == null && !self) {
						for (ParticipantStatusListener l : participantStatusListeners) {
							l.joined(from);
						}
					}
				} else if (presence.getType() == Presence.Type.unavailable) {
					Occupant old = occupants.remove(from);
					if (old != null && !self) {
						for (ParticipantStatusListener l : participantStatusListeners) {
							l.left(from);
						}
					}
				}
			}
		};
		connection.addPacketListener(presenceListener, new PacketFilter() {
			public boolean accept(Packet packet) {
				return packet instanceof Presence && packet.getFrom() != null
						&& room.equalsIgnoreCase(StringUtils.parseBareAddress(packet.getFrom()));
			}
		});
	}
}
