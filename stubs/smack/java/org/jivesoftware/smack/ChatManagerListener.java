// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Message;

/**
 * Told of each new chat: createdLocally is true for createChat (message null), false for a chat
 * opened by an incoming message (the message that opened it, delivered right after).
 */
public interface ChatManagerListener {

	void chatCreated(Chat chat, boolean createdLocally, Message message);
}
