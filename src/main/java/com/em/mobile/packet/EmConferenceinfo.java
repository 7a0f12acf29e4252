/*
 * Requests conference information with a fixed query and keeps the returned passcodes, balance,
 * feature and result as plain strings. Call setMyJid before sending, because it alone fills the
 * sender, the recipient and the get type.
 */
package com.em.mobile.packet;

import org.jivesoftware.smack.packet.IQ;

public class EmConferenceinfo extends IQ{

	String myjid;
	String hostPasscode;
	String guestPasscode;
	String balance;
	String feature;
	
	public EmConferenceinfo() {        
		 
   }
	
	 public String getResult() {
			return result;
		}

		public void setResult(String result) {
			this.result = result;
		}
	
     String result;



	public String getHostPasscode() {
		return hostPasscode;
	}

	public void setHostPasscode(String hostPasscode) {
		this.hostPasscode = hostPasscode;
	}

	public String getGuestPasscode() {
		return guestPasscode;
	}

	public void setGuestPasscode(String guestPasscode) {
		this.guestPasscode = guestPasscode;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public String getFeature() {
		return feature;
	}

	public void setFeature(String feature) {
		this.feature = feature;
	}

	/**
	 * The jid becomes the packet's from address, and recipient and type are fixed here too, so
	 * this one call prepares all the addressing.
	 */
	public void setMyJid(String jid) {
		myjid = jid;
		setFrom(myjid);
		setTo("263em.com");
		setType(IQ.Type.GET);
	}

	@Override
	public String getChildElementXML() {
		StringBuilder Response = new StringBuilder();
		

		// The query is constant; none of the stored fields is serialized.
		Response.append(String.format("<query xmlns='net263:get:conferenceinfo'/>"));		
		
		return Response.toString();

	}
}
