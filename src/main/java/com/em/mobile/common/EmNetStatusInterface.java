/*
 * Callback for a closed connection and for a login conflict.
 */
package com.em.mobile.common;

public interface EmNetStatusInterface {
	public void HandleConnectionClosed();
	//登录冲突后服务器下发此回调
	public void HandleLoginConflict();
}
