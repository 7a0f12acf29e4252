package org.jivesoftware.smack.packet;

/**
 * Holds the fields of an echodata packet.
 */
public class Echodata {
	/**
	 * All fields are public, so they can be set directly as well as through the accessors below;
	 * no value is checked and any may stay null.
	 */
	public String componentId;
	public String  notifyUserId;
	public String attendeeUserId;
	public String notifiyAuthId;
	
	public String function;
	
	/**
	 * The body is kept as one string, with no parsing or escaping here.
	 */
	public String echodataBody;
	/**
	 * Returns the component id
	 * 
	 * @return String
	 */
	public String getComponentId() {
		return componentId;
	}

	/**
	 * Sets the component id
	 */
	public void setComponentId( String id ) {
		componentId = id;
	}
	/**
	 * Returns the notify user id
	 * 
	 * @return String
	 */
	public String getNotifyUserId() {
		return notifyUserId;
	}

	/**
	 * Sets the notify user id
	 */
	public void setNotifyUserId( String userId ) {
		notifyUserId = userId;
	}
	/**
	 * Returns the attendee user id
	 * 
	 * @return String
	 */
	public String getAttendeeUserId() {
		return attendeeUserId;
	}

	/**
	 * Sets the attendee user id
	 */
	public void setAttendeeUserId( String userId ) {
		attendeeUserId = userId;
	}
	/**
	 * Returns the notify auth id
	 * 
	 * @return String
	 */
	public String getNotifiyAuthId() {
		return notifiyAuthId;
	}

	/**
	 * Sets the notify auth id
	 */
	public void setNotifiyAuthId( String authId ) {
		notifiyAuthId = authId;
	}
	/**
	 * Returns the function name
	 * 
	 * @return function name
	 */
	public String getFunction() {
		return function;
	}

	/**
	 * Sets the function name 
	 */
	public void setFunction(String func){
		function = func;
	}
	/**
	 * Returns the data body
	 * 
	 * @return dataBody
	 */
	public String getEchodataBody() {
		return echodataBody;
	}

	/**
	 * Sets the echodatabody
	 */
	public void setEchodataBody(String echodata){
		echodataBody = echodata;
	}
	
}
