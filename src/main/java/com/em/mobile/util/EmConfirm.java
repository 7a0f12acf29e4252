/*
 * Bundles a smack Message with its EmNetManager.CHATINFO, an XMPPConnection that only the
 * three-argument constructor sets, public jid and gid fields, and a reSend counter that starts at
 * zero.
 */
package com.em.mobile.util;

import com.em.mobile.service.EmNetManager;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

public class EmConfirm {
	public int reSend = 0;
	public EmNetManager.CHATINFO info;
	public Message message;
	public XMPPConnection conn;	
	public String jid;
	public String gid;
	
	public EmConfirm(EmNetManager.CHATINFO  info, Message message) {
		this.info = info;
		this.message = message;
	}
	
	public EmConfirm(EmNetManager.CHATINFO  info, Message message, XMPPConnection connection) {
		this.info = info;
		this.message = message;
		this.conn = connection;
	}	
}
