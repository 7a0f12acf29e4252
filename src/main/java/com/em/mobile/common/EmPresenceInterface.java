/*
 * Callback that passes a changed Smack Presence packet to its implementer.
 */
package com.em.mobile.common;

import org.jivesoftware.smack.packet.Presence;

public interface EmPresenceInterface {
	public void HandlePresenceChanged(Presence presence);
}
