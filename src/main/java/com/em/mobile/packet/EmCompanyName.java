/*
 * Holds a domain's global configuration. As a request it is a fixed empty query in the global
 * config namespace. The other fields are filled by whoever handles the reply, through setters or
 * direct field access. No field feeds the outgoing XML, so one object can serve as both the
 * request and the parsed result.
 */
package com.em.mobile.packet;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class EmCompanyName extends IQ {

	String companyname;

	String mailurl;

	public String conferenceUrl;
	public String url_95040_detail;
	public String url_app_buynumber;
	public String url_head_photo;
	public String url_conference_detail;
	public String url_bind95;
	public String url_pcloud_balance;
	String DomainServer;

	/**
	 * Starts as an empty list, so callers can add parsed config entries without a null check.
	 */
	public List<EmConfig> configList = new ArrayList<EmConfig>();

	int Domaintype;

	public String appName = null;
	public String appType = null;
	public String appUrl = null;

	public EmCompanyName() {

	}

	public String getDomainServer() {
		return DomainServer;
	}

	public void setDomainServer(String domainServer) {
		DomainServer = domainServer;
	}

	public String getUrl_conference_detail() {
		return url_conference_detail;
	}

	public void setUrl_conference_detail(String url_conference_detail) {
		this.url_conference_detail = url_conference_detail;
	}

	/**
	 * Sets only the recipient; the packet type stays at the IQ default of get.
	 */
	public EmCompanyName(String server) {
		setTo(server);
	}

	public void setMailUrl(String str) {
		mailurl = str;
	}

	public String getMailUrl() {
		return mailurl;
	}

	public String getConferenceUrl() {

		return conferenceUrl;
	}

	public void setConferenceUrl(String url) {
		this.conferenceUrl = url;
	}

	public void setCompanyName(String name) {
		companyname = name;
	}

	public String getCompanyName() {
		return companyname;
	}

	public void setDomaintype(int type) {
		Domaintype = type;
	}

	public int getDomaintype() {
		return Domaintype;
	}

	@Override
	public String getChildElementXML() {
		// Constant whatever values the fields hold.
		String Response = "<query xmlns='net263:global:cfg'/>";
		return Response;
	}
}
