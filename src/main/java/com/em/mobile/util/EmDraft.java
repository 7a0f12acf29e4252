package com.em.mobile.util;

/**
 * An unsent chat text kept per session; date is the save time in epoch milliseconds, as text.
 */
public class EmDraft {

	private String jid;
	private String content;
	private String date;

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
