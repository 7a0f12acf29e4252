// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smackx.muc;

/**
 * Told of other occupants of a room. This library calls joined and left (from room presence); the
 * other changes are not reported.
 */
public interface ParticipantStatusListener {

	void joined(String participant);

	void left(String participant);

	void kicked(String participant, String actor, String reason);

	void voiceGranted(String participant);

	void voiceRevoked(String participant);

	void banned(String participant, String actor, String reason);

	void membershipGranted(String participant);

	void membershipRevoked(String participant);

	void moderatorGranted(String participant);

	void moderatorRevoked(String participant);

	void ownershipGranted(String participant);

	void ownershipRevoked(String participant);

	void adminGranted(String participant);

	void adminRevoked(String participant);

	void nicknameChanged(String participant, String newNickname);
}
