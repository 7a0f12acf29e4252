// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smack.provider;

import org.jivesoftware.smack.packet.PacketExtension;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses a stanza child that is not a standard part. Called on its START_TAG; should stop on its
 * END_TAG.
 */
public interface PacketExtensionProvider {

	PacketExtension parseExtension(XmlPullParser parser) throws Exception;
}
