// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smack.packet;

/**
 * A child element of a stanza that is not one of its own parts.
 */
public interface PacketExtension {

	String getElementName();

	String getNamespace();

	String toXML();
}
