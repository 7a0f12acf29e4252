// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smack.provider;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses the child element of an IQ. Called on the child's START_TAG; should stop on its END_TAG.
 */
public interface IQProvider {

	IQ parseIQ(XmlPullParser parser) throws Exception;
}
