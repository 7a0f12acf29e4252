/*
 * Callback that passes one incoming Smack chat Message to its implementer.
 */
package com.em.mobile.common;

import org.jivesoftware.smack.packet.Message;

public interface EmChatInterface {
	public void HandleChatMessage(Message message);
}
