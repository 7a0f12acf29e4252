package com.em.mobile.util.json;

import java.io.IOException;

/**
 * Thrown when a reader encounters malformed JSON.
 */
public final class MalformedJsonException extends IOException {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Extends IOException, so a catch block for I/O errors also receives malformed-JSON failures.
	 */
	public MalformedJsonException(String msg) {
		super(msg);
	}
}
