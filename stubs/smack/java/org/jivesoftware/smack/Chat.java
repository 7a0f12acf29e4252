// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smack;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.packet.Message;

/**
 * A conversation with one participant (a JID, a group or room address, or the bare domain).
 */
public class Chat {

	private final ChatManager chatManager;
	private final String participant;
	private final String threadID;
	private final Set<MessageListener> listeners = new CopyOnWriteArraySet<MessageListener>();

	Chat(ChatManager chatManager, String participant, String threadID) {
		this.chatManager = chatManager;
		this.participant = participant;
		this.threadID = threadID;
	}

	public String getParticipant() {
		return participant;
	}

	public String getThreadID() {
		return threadID;
	}

	/**
	 * Sends the message as the caller built it: its type, from and to are kept; only a missing to
	 * becomes the participant, and the thread is added only when the chat has one.
	 */
	public void sendMessage(Message message) throws XMPPException {
		if (message.getTo() == null) {
			message.setTo(participant);
		}
		if (threadID != null && message.getThread() == null) {
			message.setThread(threadID);
		}
		chatManager.sendMessage(this, message);
	}

	public void addMessageListener(MessageListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	void deliver(Message message) {
		for (MessageListener listener : listeners) {
			try {
				listener.processMessage(this, message);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
}
