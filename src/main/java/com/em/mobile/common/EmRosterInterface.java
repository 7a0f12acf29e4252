/*
 * Callback that delivers a collection of Smack roster items to its implementer.
 */
package com.em.mobile.common;

import java.util.Collection;

import org.jivesoftware.smack.packet.RosterPacket;

public interface EmRosterInterface {
	public void HandleRosterInfo(Collection<RosterPacket.Item> rosterpacket);
}
