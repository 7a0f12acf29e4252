/*
 * Callback that delivers a result string together with a session id.
 */
package com.em.mobile.common;

public interface EmSessionInterface {
	public void HandleSessionResult(String result,String sessionid);
}
