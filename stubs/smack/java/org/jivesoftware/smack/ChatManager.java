// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smack;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Routes every incoming message, whatever its type (chat, groupchat, headline, normal, error,
 * discussion, call, friend, yunapp), to a chat: found by thread, then by full from, then by bare
 * from, or else created (participant = from) and announced with chatCreated(chat, false, message)
 * before the message is delivered. Messages without a from are not routed.
 */
public class ChatManager {

	private final Connection connection;
	private final Set<ChatManagerListener> chatManagerListeners = new CopyOnWriteArraySet<ChatManagerListener>();
	private final Map<String, Chat> threadChats = new ConcurrentHashMap<String, Chat>();
	private final Map<String, Chat> jidChats = new ConcurrentHashMap<String, Chat>();
	private final Map<String, Chat> baseJidChats = new ConcurrentHashMap<String, Chat>();

	ChatManager(Connection connection) {
		this.connection = connection;
		connection.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				Message message = (Message) packet;
				Chat chat = null;
				if (message.getThread() != null) {
					chat = threadChats.get(message.getThread());
				}
				if (chat == null) {
					chat = jidChats.get(message.getFrom());
				}
				if (chat == null) {
					chat = baseJidChats.get(StringUtils.parseBareAddress(message.getFrom()));
				}
				if (chat == null) {
					chat = newChat(message.getFrom(), message.getThread(), false, message);
				}
				chat.deliver(message);
			}
		}, new PacketFilter() {
			public boolean accept(Packet packet) {
				return packet instanceof Message && packet.getFrom() != null;
			}
		});
	}

	public void addChatListener(ChatManagerListener listener) {
		if (listener != null) {
			chatManagerListeners.add(listener);
		}
	}

	/**
	 * A chat with userJID; the listener is added before chatCreated(chat, true, null) is called.
	 * A null thread means messages of this chat carry no thread.
	 */
	public Chat createChat(String userJID, MessageListener listener, String thread) {
		Chat chat = new Chat(this, userJID, thread);
		register(chat);
		chat.addMessageListener(listener);
		for (ChatManagerListener l : chatManagerListeners) {
			l.chatCreated(chat, true, null);
		}
		return chat;
	}

	private Chat newChat(String from, String thread, boolean createdLocally, Message message) {
		Chat chat = new Chat(this, from, thread);
		register(chat);
		for (ChatManagerListener l : chatManagerListeners) {
			try {
				l.chatCreated(chat, createdLocally, message);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return chat;
	}

	private void register(Chat chat) {
		if (chat.getThreadID() != null) {
			threadChats.put(chat.getThreadID(), chat);
		}
		if (chat.getParticipant() != null) {
			jidChats.put(chat.getParticipant(), chat);
			baseJidChats.put(StringUtils.parseBareAddress(chat.getParticipant()), chat);
		}
	}

	void sendMessage(Chat chat, Message message) {
		connection.sendPacket(message);
	}
}
