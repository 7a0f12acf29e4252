/*
 * String tags that name each kind of chat message payload.
 */
package com.em.mobile.message;

public class MessageType {
	/**
	 * Each tag is a plain string, so payloads compare with equals.
	 */
	public static final String TEXT = "text";
	public static final String IMAGE = "image";
	public static final String EMOTION = "emotion";
	public static final String AUDIO = "audio";
	public static final String LOCATION = "location";
	public static final String FREE_CALL = "call";
}
