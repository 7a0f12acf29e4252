// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smack;

import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.RosterPacket;

/**
 * The app's persistent roster. The Roster calls {@link #addEntrys(Collection, IQ.Type)} with
 * RESULT for a full roster (replace) and SET for a push (merge); by default that goes to the older
 * one-argument form, which does nothing unless overridden.
 */
public interface RosterStorage {

	List<RosterPacket.Item> getEntries();

	RosterPacket.Item getEntry(String jid);

	int getEntryCount();

	String getRosterVersion();

	void setRosterVersion(String version);

	void addEntry(RosterPacket.Item item, String version);

	void removeEntry(String jid);

	void updateLocalEntry(RosterPacket.Item item);

	default void addEntrys(Collection<RosterPacket.Item> items, IQ.Type type) {
		addEntrys(items);
	}

	default void addEntrys(Collection<RosterPacket.Item> items) {
	}

	default void clearList() {
	}
}
