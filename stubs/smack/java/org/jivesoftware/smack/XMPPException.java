// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.XMPPError;

/**
 * A failure of the connection or of a request. Without a message of its own, the message is the
 * error's text form.
 */
public class XMPPException extends Exception {

	private static final long serialVersionUID = 1L;

	private XMPPError error = null;

	public XMPPException() {
		super();
	}

	public XMPPException(String message) {
		super(message);
	}

	public XMPPException(String message, Throwable cause) {
		super(message, cause);
	}

	public XMPPException(XMPPError error) {
		super();
		this.error = error;
	}

	@Override
	public String getMessage() {
		String msg = super.getMessage();
		if (msg == null && error != null) {
			return error.toString();
		}
		return msg;
	}
}
