// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smackx.muc;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.Message;

/**
 * Told of each room invitation (a message with a muc#user invite), on the listener thread.
 */
public interface InvitationListener {

	void invitationReceived(Connection conn, String room, String inviter, String reason, String password,
			Message message);
}
