// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smackx.muc;

/**
 * An occupant of a room, as its last presence described it.
 */
public class Occupant {

	private final String jid;
	private final String affiliation;
	private final String role;
	private final String nick;

	Occupant(String jid, String affiliation, String role, String nick) {
		this.jid = jid;
		this.affiliation = affiliation;
		this.role = role;
		this.nick = nick;
	}

	public String getJid() {
		return jid;
	}

	public String getAffiliation() {
		return affiliation;
	}

	public String getRole() {
		return role;
	}

	public String getNick() {
		return nick;
	}
}
