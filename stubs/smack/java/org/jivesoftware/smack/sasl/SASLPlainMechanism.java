// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smack.sasl;

import java.nio.charset.StandardCharsets;

import org.jivesoftware.smack.util.StringUtils;

/**
 * SASL PLAIN: authzid empty, authcid = the login name as the app passes it.
 */
public class SASLPlainMechanism extends SASLMechanism {

	@Override
	public String getName() {
		return "PLAIN";
	}

	@Override
	public String getInitialResponse(String authcid, String password) {
		String text = "\0" + authcid + "\0" + (password == null ? "" : password);
		return StringUtils.encodeBase64(text.getBytes(StandardCharsets.UTF_8));
	}
}
