package com.em.mobile.packet;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;

/**
 * History ("roaming") messages of one session, namespace net263:get:message. As a request it
 * carries the session, the page, the seqids the client already holds (comma-separated) and the
 * time window (epoch ms); the reply holds the messages, filled in by the parser.
 */
public class EmMessageRoaming extends IQ {
	public String sessionId;
	public String sessionType;//chat, group or discussion
	public String pageId;
	public String pageSize;
	public String start;
	public String end;
	public String msgIdList;

	public List<Message> messageList = new ArrayList<Message>();

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setSessionType(String sessionType) {
		this.sessionType = sessionType;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public void setPageSize(String pageSize) {
		this.pageSize = pageSize;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public void setEnd(String end) {
		this.end = end;
	}

	public void setMsgIdList(String msgIdList) {
		this.msgIdList = msgIdList;
	}

	public List<Message> getMessageList() {
		return messageList;
	}

	public void setMessageList(List<Message> messageList) {
		this.messageList = messageList;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns='net263:get:message'>");
		appendElement(buf, "sessionid", sessionId);
		appendElement(buf, "sessiontype", sessionType);
		appendElement(buf, "pageid", pageId);
		appendElement(buf, "pagesize", pageSize);
		appendElement(buf, "msgids", msgIdList);
		appendElement(buf, "starttime", start);
		appendElement(buf, "endtime", end);
		buf.append("</query>");
		return buf.toString();
	}

	// A value not set goes out as an empty element.
	private static void appendElement(StringBuilder buf, String name, String value) {
		buf.append("<").append(name).append(">");
		if (value != null) {
			buf.append(value);
		}
		buf.append("</").append(name).append(">");
	}
}
