package com.em.mobile.packet;

import org.jivesoftware.smack.packet.IQ;

/**
 * A condition string the server pushes; EmNetManager hands it to
 * EmResourceManagementInterface.HandleConditionResult. It is only received, never sent.
 */
public class EmResourceManagement extends IQ {
	public String condition;

	public String getCondition() {
		return condition;
	}

	@Override
	public String getChildElementXML() {
		return null;
	}
}
