/*
 * Callback for a pushed mail's sender and subject, and for unread mail counts.
 */
package com.em.mobile.common;

public interface EmMailInterface {
	public void HandlePushMail(String sender,String subject);
	public void HandleUnReadMailCount(int UnReadCount);
}
