// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smackx.muc;

/**
 * An occupant of a room, as its last presence described it (the role of its muc#user item).
 */
public class Occupant {

	private final String role;

	Occupant(String role) {
		this.role = role;
	}

	public String getRole() {
		return role;
	}
}
