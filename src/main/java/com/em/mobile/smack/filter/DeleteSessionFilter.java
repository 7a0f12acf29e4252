/*
 * Accepts only SessionDeleteIQ packets or their subclasses; a null packet fails isInstance and is
 * rejected.
 */
package com.em.mobile.smack.filter;

import com.em.mobile.packet.SessionDeleteIQ;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

public class DeleteSessionFilter implements PacketFilter {

	@Override
	public boolean accept(Packet packet) {
		if(SessionDeleteIQ.class.isInstance(packet)) return true;
		return false;
	}

}
