/*
 * Callback for network availability changes and for keep-alive events.
 */
package com.em.mobile.common;

public interface EmNetMonitorInterface {
	public void HandleCurrentNetAvailable(boolean available);
	public void HandleKeepAlive();
}
