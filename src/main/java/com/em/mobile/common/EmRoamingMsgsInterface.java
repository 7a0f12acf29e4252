/*
 * Callback that delivers a list of Smack Messages as the roaming result.
 */
package com.em.mobile.common;

import java.util.List;

import org.jivesoftware.smack.packet.Message;

public interface EmRoamingMsgsInterface {

	void HandleRoamingMsgsResult(List<Message> message);
}
