/*
 * Callback that passes one Smack Message, kept separate from EmChatInterface.
 */
package com.em.mobile.common;

import org.jivesoftware.smack.packet.Message;

public interface EmSmsChatInterface {
	public void HandleChatMessage(Message message);
}
