/*
 * Fixed set of states a recording can be in.
 */
package com.em.mobile.media;

public enum RecordStatus {
	START, STOP, CANCEL, RESTART, IDLE
}
