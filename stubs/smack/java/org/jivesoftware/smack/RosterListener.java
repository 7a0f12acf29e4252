// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smack;

import java.util.Collection;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;

/**
 * Told of roster loads and pushes and of every presence that is not from a MUC room.
 * The Roster calls {@link #entriesAdded(Collection, int)}; by default it hands the items to the
 * older one-argument form, which does nothing unless overridden.
 */
public interface RosterListener {

	/**
	 * @param entries the items (may be null)
	 * @param source 0 loaded from the storage, 1 a roster result from the server, 2 a roster push
	 */
	default void entriesAdded(Collection<RosterPacket.Item> entries, int source) {
		entriesAdded(entries);
	}

	default void entriesAdded(Collection<RosterPacket.Item> entries) {
	}

	void entriesUpdated(Collection<String> addresses);

	void entriesDeleted(Collection<String> addresses);

	void presenceChanged(Presence presence);
}
