/*
 * Callback that passes a single boolean meeting result to its implementer.
 */
package com.em.mobile.common;

public interface EmMeetingInterface {
	void HandleMeetingResult(boolean result);
}
