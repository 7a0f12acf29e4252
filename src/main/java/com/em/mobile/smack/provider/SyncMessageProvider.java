/*
 * Collects message elements into an EmSyncMessageIQ until the closing msgsync tag, parsing each
 * with PacketParserUtils against the shared connection. For every message it derives a session id
 * from the message type, records that id once in the updated-id list, and appends the message in
 * document order.
 */
package com.em.mobile.smack.provider;

import com.em.mobile.packet.EmSyncMessageIQ;
import com.em.mobile.service.EmNetManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * 解析服务端返回消息列表
 */

public class SyncMessageProvider implements IQProvider {
	
	/**
	 *  解析message消息内容
	 */
	@Override
	public IQ parseIQ(XmlPullParser pParser) throws Exception {
		boolean iscomplete = false; 
		EmSyncMessageIQ iqPacket = new EmSyncMessageIQ();
		while(!iscomplete){
			int eventType = pParser.next();
			if(eventType == XmlPullParser.START_TAG){
				String name = pParser.getName();
				if(name.equals("message")){
					Message messageItem = (Message) PacketParserUtils.parseMessage(pParser, EmNetManager.getNetManagerInstance().getConnection());
					//解析message的sessionid 
					String nSessionId = "";
					// Session id rules: discussion uses the guid; groupchat keeps the sender
					// before "@" (room@conf gives room); chat keeps the sender before "/"
					// (user@host/res gives user@host). Any other type, or a sender lacking the
					// separator, yields an empty id.
					if(messageItem.getType().ordinal() == Message.Type.discussion.ordinal()){

						nSessionId = messageItem.getGuid();
					}else if(messageItem.getType().ordinal() == Message.Type.groupchat.ordinal()){

						int pos = messageItem.getFrom().indexOf("@");
						if(-1 != pos){
							nSessionId = messageItem.getFrom().substring(0, pos);
						}
					}else if(messageItem.getType().ordinal() == Message.Type.chat.ordinal()){

						int pos = messageItem.getFrom().indexOf("/");
						if(-1 != pos){
							nSessionId = messageItem.getFrom().substring(0, pos);
						}
					}

					//未同步过
					if(!iqPacket.getmUpdatedSessionJids().contains(nSessionId)){
						iqPacket.getmUpdatedSessionJids().add(nSessionId);
					}
					iqPacket.getMessages().add(messageItem);
				}
			}else if(eventType == XmlPullParser.END_TAG){
				String name = pParser.getName();
				// Ending on msgsync rather than query lets SessionListParseProvider call this
				// mid-stream and keep parsing.
				if(name.equals("msgsync")){
					iscomplete = true;
				}
			}
		}

		return iqPacket;
	}

}
