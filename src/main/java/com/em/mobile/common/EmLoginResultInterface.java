/*
 * Callback that delivers a login result code and a reply string.
 */
package com.em.mobile.common;

public interface EmLoginResultInterface {
	public void HandleLogin(int result, String reply);
}
