/*
 * IQ with a public from field and a null child element.
 */
package com.em.mobile.packet;

import org.jivesoftware.smack.packet.IQ;

public class EmSipRegistration extends IQ {
	public String from; 
	
	@Override
	public String getChildElementXML() {
		return null;
	}
	
}
