// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;

/**
 * The roster, backed by the app's {@link RosterStorage}.
 * <ul>
 * <li>{@code processPacket(null)} on the {@link RosterPacketListener} loads the storage into
 * {@link #rosteritems} and calls entriesAdded(items, 0).</li>
 * <li>A roster result from the server replaces the storage (addEntrys(items, RESULT)), stores the
 * version and calls entriesAdded(items, 1). An empty (versioned) result or an error for our request
 * loads the storage instead.</li>
 * <li>A roster push is merged (removed items through removeEntry, the others addEntrys(items, SET)), answered with a result, and calls
 * entriesAdded(pushed items, 2).</li>
 * <li>Every presence that is not from a MUC room calls presenceChanged. Subscription requests are
 * never answered by the library.</li>
 * </ul>
 */
public class Roster {

	private static SubscriptionMode defaultSubscriptionMode = SubscriptionMode.accept_all;

	/** The items last loaded (null until a load). */
	public Collection<RosterPacket.Item> rosteritems = null;

	private final Connection connection;
	private final RosterStorage storage;
	private final List<RosterListener> rosterListeners = new CopyOnWriteArrayList<RosterListener>();
	private final RosterPacketListener rosterPacketListener = new RosterPacketListener();
	private volatile String pendingRosterId = null;

	public Roster(Connection connection, RosterStorage storage) {
		this.connection = connection;
		this.storage = storage;
		connection.addPacketListener(rosterPacketListener, new PacketFilter() {
			public boolean accept(Packet packet) {
				if (packet instanceof RosterPacket || packet instanceof Presence) {
					return true;
				}
				String id = pendingRosterId;
				return packet instanceof IQ && id != null && id.equals(packet.getPacketID());
			}
		});
	}

	public static void setDefaultSubscriptionMode(SubscriptionMode subscriptionMode) {
		defaultSubscriptionMode = subscriptionMode;
	}

	public void addRosterListener(RosterListener rosterListener) {
		if (rosterListener != null && !rosterListeners.contains(rosterListener)) {
			rosterListeners.add(rosterListener);
		}
	}

	/** Empties the storage's cache and loads it again. */
	public void reLoadLocal() {
		if (storage != null) {
			storage.clearList();
		}
		rosterPacketListener.processPacket(null);
	}

	/** Asks the server for the whole roster (no version). */
	public void reloadall() {
		reload(false);
	}

	/** Sends a roster get, with the stored version when versioned. */
	void reload(boolean versioned) {
		RosterPacket packet = new RosterPacket();
		packet.setType(IQ.Type.GET);
		if (versioned && storage != null) {
			packet.setVersion(storage.getRosterVersion());
		}
		pendingRosterId = packet.getPacketID();
		connection.sendPacket(packet);
	}

	/** Loads the storage on the listener thread, after the packets already received. */
	void loadLocalLater() {
		connection.runOnListenerThread(new Runnable() {
			public void run() {
				rosterPacketListener.processPacket(null);
			}
		});
	}

	private void fireEntriesAdded(Collection<RosterPacket.Item> items, int source) {
		for (RosterListener listener : rosterListeners) {
			try {
				listener.entriesAdded(items, source);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	private static boolean isFromRoom(Presence presence) {
		return presence.getExtension("x", "http://jabber.org/protocol/muc#user") != null;
	}

	/** Roster IQs, the reply to our roster request, and presence. */
	public class RosterPacketListener implements PacketListener {

		public void processPacket(Packet packet) {
			if (packet == null) {
				rosteritems = storage != null ? storage.getEntries() : null;
				fireEntriesAdded(rosteritems, 0);
				return;
			}
			if (packet instanceof Presence) {
				Presence presence = (Presence) packet;
				if (isFromRoom(presence)) {
					return;
				}
				for (RosterListener listener : rosterListeners) {
					try {
						listener.presenceChanged(presence);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
				return;
			}
			IQ iq = (IQ) packet;
			boolean ours = iq.getPacketID() != null && iq.getPacketID().equals(pendingRosterId);
			if (ours) {
				pendingRosterId = null;
			}
			if (iq instanceof RosterPacket && iq.getType() == IQ.Type.SET) {
				RosterPacket push = (RosterPacket) iq;
				Collection<RosterPacket.Item> items = push.getRosterItems();
				if (storage != null) {
					// as Smack does: a removed item leaves the storage, the others are merged
					List<RosterPacket.Item> kept = new ArrayList<RosterPacket.Item>();
					for (RosterPacket.Item item : items) {
						if ("remove".equals(item.getSubscription())) {
							storage.removeEntry(item.getUser());
						} else {
							kept.add(item);
						}
					}
					storage.addEntrys(kept, IQ.Type.SET);
					if (push.getVersion() != null) {
						storage.setRosterVersion(push.getVersion());
					}
				}
				Map<String, RosterPacket.Item> merged = new LinkedHashMap<String, RosterPacket.Item>();
				if (rosteritems != null) {
					for (RosterPacket.Item item : rosteritems) {
						merged.put(item.getUser(), item);
					}
				}
				for (RosterPacket.Item item : items) {
					if ("remove".equals(item.getSubscription())) {
						merged.remove(item.getUser());
					} else {
						merged.put(item.getUser(), item);
					}
				}
				rosteritems = new ArrayList<RosterPacket.Item>(merged.values());
				connection.sendPacket(IQ.createResultIQ(push));
				fireEntriesAdded(items, 2);
			} else if (iq instanceof RosterPacket && iq.getType() == IQ.Type.RESULT) {
				RosterPacket result = (RosterPacket) iq;
				Collection<RosterPacket.Item> items = result.getRosterItems();
				if (storage != null) {
					storage.addEntrys(items, IQ.Type.RESULT);
					if (result.getVersion() != null) {
						storage.setRosterVersion(result.getVersion());
					}
				}
				rosteritems = items;
				fireEntriesAdded(items, 1);
			} else if (ours) {
				// no roster in the reply (unchanged version, or an error): use the storage
				processPacket(null);
			}
		}
	}

	/** Told of a second login elsewhere (conflicts also arrive as connectionClosedOnError). */
	public interface LoginConflict {
		void HandleLoginConflict();
	}

	/** How subscription requests are handled; the app uses manual (never answered here). */
	public enum SubscriptionMode {
		accept_all, reject_all, manual
	}
}
