// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

/**
 * The listener and collector side of a connection. Each received packet is first given to every
 * collector (on the reader thread), then to the packet listeners, in registration order, on one
 * listener thread per connection, so listeners may block.
 */
public abstract class Connection {

	public static boolean DEBUG_ENABLED = false;

	protected final Collection<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
	protected final Collection<PacketCollector> collectors = new ConcurrentLinkedQueue<PacketCollector>();
	protected final Map<PacketListener, ListenerWrapper> recvListeners =
			Collections.synchronizedMap(new LinkedHashMap<PacketListener, ListenerWrapper>());

	protected ConnectionConfiguration config;
	private ChatManager chatManager = null;
	private ExecutorService listenerExecutor;
	private final Object executorLock = new Object();

	protected Connection(ConnectionConfiguration configuration) {
		this.config = configuration;
	}

	public ConnectionConfiguration getConfiguration() {
		return config;
	}

	public abstract String getUser();

	public abstract boolean isConnected();

	public abstract boolean isAuthenticated();

	public abstract void sendPacket(Packet packet);

	public abstract void disconnect();

	public abstract Roster getRoster();

	public void addConnectionListener(ConnectionListener connectionListener) {
		if (connectionListener != null && !connectionListeners.contains(connectionListener)) {
			connectionListeners.add(connectionListener);
		}
	}

	/** Adds (or replaces the filter of) a listener. */
	public void addPacketListener(PacketListener packetListener, PacketFilter packetFilter) {
		if (packetListener == null) {
			throw new NullPointerException("Packet listener is null.");
		}
		recvListeners.put(packetListener, new ListenerWrapper(packetListener, packetFilter));
	}

	public void removePacketListener(PacketListener packetListener) {
		recvListeners.remove(packetListener);
	}

	/** The live map of receive listeners. */
	public Map<PacketListener, ListenerWrapper> getPacketListeners() {
		return recvListeners;
	}

	public PacketCollector createPacketCollector(PacketFilter packetFilter) {
		PacketCollector collector = new PacketCollector(this, packetFilter);
		collectors.add(collector);
		return collector;
	}

	protected void removePacketCollector(PacketCollector collector) {
		collectors.remove(collector);
	}

	public ChatManager getChatManager() {
		synchronized (executorLock) {
			if (chatManager == null) {
				chatManager = new ChatManager(this);
			}
			return chatManager;
		}
	}

	/** Starts a fresh listener thread (on connect). */
	protected void startListenerThread() {
		synchronized (executorLock) {
			if (listenerExecutor != null) {
				listenerExecutor.shutdown();
			}
			listenerExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "Smack Listener Processor");
					t.setDaemon(true);
					return t;
				}
			});
		}
	}

	/** Lets the queued listener calls finish, then ends the listener thread. */
	protected void stopListenerThread() {
		synchronized (executorLock) {
			if (listenerExecutor != null) {
				listenerExecutor.shutdown();
				listenerExecutor = null;
			}
		}
	}

	/** Runs a task on the listener thread, after the packets queued before it. */
	protected void runOnListenerThread(Runnable task) {
		synchronized (executorLock) {
			if (listenerExecutor == null) {
				startListenerThread();
			}
			listenerExecutor.execute(task);
		}
	}

	/** Hands a received packet to the collectors, then (later, in order) to the listeners. */
	protected void processPacket(final Packet packet) {
		if (packet == null) {
			return;
		}
		for (PacketCollector collector : collectors) {
			collector.processPacket(packet);
		}
		runOnListenerThread(new Runnable() {
			public void run() {
				List<ListenerWrapper> wrappers;
				synchronized (recvListeners) {
					wrappers = new ArrayList<ListenerWrapper>(recvListeners.values());
				}
				for (ListenerWrapper wrapper : wrappers) {
					try {
						wrapper.notifyListener(packet);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/** A packet listener with its filter. */
	public static class ListenerWrapper {

		private final PacketListener packetListener;
		private final PacketFilter packetFilter;

		public ListenerWrapper(PacketListener packetListener, PacketFilter packetFilter) {
			this.packetListener = packetListener;
			this.packetFilter = packetFilter;
		}

		public void notifyListener(Packet packet) {
			if (packetFilter == null || packetFilter.accept(packet)) {
				packetListener.processPacket(packet);
			}
		}
	}
}
