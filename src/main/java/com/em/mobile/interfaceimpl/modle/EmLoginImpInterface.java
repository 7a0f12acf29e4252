/*
 * Callback contract for login results relayed by EmLoginManager.
 */
package com.em.mobile.interfaceimpl.modle;

public interface EmLoginImpInterface {

	void handleLogin(int iSaslFailed, String message);

	void SaslFailed();

}
