// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Message;

/**
 * Gets the messages of one chat.
 */
public interface MessageListener {

	void processMessage(Chat chat, Message message);
}
