// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smack.sasl;

import org.jivesoftware.smack.packet.Packet;

/**
 * A SASL mechanism: its name and the initial response it sends in {@code <auth>}. The server's
 * {@code <success/>} and {@code <failure/>} are turned into {@link Success} and {@link Failure}
 * packets, which reach the packet collectors and listeners like any stanza.
 */
public abstract class SASLMechanism {

	public static final String NAMESPACE = "urn:ietf:params:xml:ns:xmpp-sasl";

	public abstract String getName();

	/** The base64 text of the initial response. */
	public abstract String getInitialResponse(String authcid, String password);

	public String getAuthXML(String authcid, String password) {
		return "<auth mechanism=\"" + getName() + "\" xmlns=\"" + NAMESPACE + "\">"
				+ getInitialResponse(authcid, password) + "</auth>";
	}

	/** The server accepted the credentials. */
	public static class Success extends Packet {
		private final String data;

		public Success(String data) {
			this.data = data;
		}

		public String getData() {
			return data;
		}

		@Override
		public String toXML() {
			return "<success xmlns=\"" + NAMESPACE + "\">" + (data == null ? "" : data) + "</success>";
		}
	}

	/** The server refused the credentials; the condition is the child's name. */
	public static class Failure extends Packet {
		private final String condition;

		public Failure(String condition) {
			this.condition = condition;
		}

		public String getCondition() {
			return condition;
		}

		@Override
		public String toXML() {
			return "<failure xmlns=\"" + NAMESPACE + "\">"
					+ (condition == null ? "" : "<" + condition + "/>") + "</failure>";
		}
	}
}
