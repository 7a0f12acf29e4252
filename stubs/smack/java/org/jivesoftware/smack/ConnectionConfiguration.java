// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smack;

/**
 * Where and how to connect: the socket host and port, and the XMPP service name (the stream's
 * "to"), which setHost/setPort leave unchanged. Compression and the debugger are accepted and not
 * used; SASL is always PLAIN.
 */
public class ConnectionConfiguration {

	private String host;
	private int port;
	private final String serviceName;
	private boolean compressionEnabled = false;
	private boolean saslAuthenticationEnabled = true;
	private boolean sendPresence = true;
	private boolean rosterLoadedAtLogin = true;
	private boolean debuggerEnabled = false;

	public ConnectionConfiguration(String host, int port, String serviceName) {
		this.host = host;
		this.port = port;
		this.serviceName = serviceName;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setCompressionEnabled(boolean compressionEnabled) {
		this.compressionEnabled = compressionEnabled;
	}

	public void setSASLAuthenticationEnabled(boolean saslAuthenticationEnabled) {
		this.saslAuthenticationEnabled = saslAuthenticationEnabled;
	}

	public void setSendPresence(boolean sendPresence) {
		this.sendPresence = sendPresence;
	}

	public boolean isSendPresence() {
		return sendPresence;
	}

	public void setRosterLoadedAtLogin(boolean rosterLoadedAtLogin) {
		this.rosterLoadedAtLogin = rosterLoadedAtLogin;
	}

	public boolean isRosterLoadedAtLogin() {
		return rosterLoadedAtLogin;
	}

	public void setDebuggerEnabled(boolean debuggerEnabled) {
		this.debuggerEnabled = debuggerEnabled;
	}
}
