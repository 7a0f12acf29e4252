/*
 * Turns a server session-sync query into an EmSessionListIQ holding session entries and synced
 * messages. Each item start creates a fresh EmSession, its child elements fill that object's
 * fields, and the item end tag adds it to the packet. A msgsync element is handed to
 * SyncMessageProvider on the same parser, which consumes it up to its own closing tag and supplies
 * the updated session ids and messages. Parsing stops at the closing query tag.
 */
package com.em.mobile.smack.provider;

import android.text.TextUtils;
import android.util.Log;

import com.em.mobile.aidl.EmSession;
import com.em.mobile.packet.EmSessionListIQ;
import com.em.mobile.packet.EmSyncMessageIQ;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 解析服务器推送的IQ内容
 */
public class SessionListParseProvider implements IQProvider {

	/**
	 * 解析IQ内容的实现
	 */
	@Override
	public IQ parseIQ(XmlPullParser pParser) throws Exception {
		Log.d("SessionListParseProvider", "parse session sync iq");
		boolean iscomplete = false; 
		EmSession session = null;
		EmSessionListIQ iqPacket = new EmSessionListIQ();
		while(!iscomplete){
			int eventType = pParser.next();

			if(eventType == XmlPullParser.START_TAG){
				String name = pParser.getName();
				// The nested provider reads to the closing msgsync tag, so this loop resumes right
				// after the message block.
				if(name.equals("msgsync")){
					//解析消息同步内容
					SyncMessageProvider messageProvider = new SyncMessageProvider();
					EmSyncMessageIQ messageSyncIq = (EmSyncMessageIQ) messageProvider.parseIQ(pParser);
					iqPacket.setnJidList(messageSyncIq.getmUpdatedSessionJids());
					iqPacket.setMessages(messageSyncIq.getMessages());
					String sessionid = "";
					Log.d(sessionid, "sync message list size : " + messageSyncIq.getMessages().size());
				}else if(name.equals("item")){

					// Field tags below write into whichever session the latest item tag created,
					// so they must appear inside an item.
					session = new EmSession();
				}else if(name.equals("sessionid")){
					session.setmSessionId(pParser.nextText());
				}else if(name.equals("title")){
					// Each field read is wrapped so a failed text read stores a fallback instead
					// of aborting the whole list.
					try{
						session.setSessionTitle(pParser.nextText());
					}catch (Exception e) {
						session.setSessionTitle("");
					}
				}else if(name.equals("sessiontype")){
					try{
						String sessionType = pParser.nextText();
						session.setmSessionType(sessionType);
						// Only the value yunapp is also copied as the call type; other types set
						// just the session type.
						if (!TextUtils.isEmpty(sessionType) && sessionType.equals("yunapp")) {
							session.setSessionCallType(sessionType);
						}
					}catch (Exception e) {
						session.setmSessionType("");
					}
				}else if(name.equals("msgtime")){
					try{
						session.setmLastMsgTime(pParser.nextText());
					}catch (Exception e) {
						session.setmLastMsgTime("");
					}
				}else if(name.equals("msgdata")){
					try{
						session.setmLastSessionContent(pParser.nextText());
					}catch (Exception e) {
						// The fallback here and for nick is a single space, while the other fields
						// fall back to an empty string.
						session.setmLastSessionContent(" ");
					}
				}else if(name.equals("nick")){
					try{
						session.setmSessionName(pParser.nextText());
					}catch (Exception e) {
						session.setmSessionName(" ");
					}
				}
				else if(name.equals("unread")){
					try{
						session.setmUnreadMsgCount(pParser.nextText());
					}catch (Exception e) {
						session.setmUnreadMsgCount("");
					}
				}
				else if (name.equals("delflags")) {
					try{
						session.setmSessionIsDelFlag(pParser.nextText());
					}catch (Exception e) {
						session.setmSessionIsDelFlag("");
					}
				}

			}else if(eventType == XmlPullParser.END_TAG){
				String name = pParser.getName();
				if(name.equals("query")){
					iscomplete = true;
				} else if (name.equals("item")){
					// The session is added on the item end tag, after all its child fields have
					// been read.
					iqPacket.addSession(session);
				}
			}
		}

		return iqPacket;
	}

	
}
