/*
 * Builds the query that asks the server for its list of company apps in a given language, and
 * holds an app list and version for callers to read or replace.
 */
package com.em.mobile.packet;

import com.em.mobile.common.CompanyApp;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class EmSaas extends IQ {

	List<CompanyApp> appList = new ArrayList<CompanyApp>();
	String version = null;
	String lang = "";

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public List<CompanyApp> getAppList() {
		return appList;
	}

	@Override
	public String getChildElementXML() {
		String builder = "<query xmlns='net263:saas:list' work='true' lang='%s'/>";
		String result = String.format(builder, lang);

		// The ver attribute is added only for a non-null, non-empty version; lang starts as empty
		// text, so a fresh object sends lang=''.
		if (version != null && !version.equals("")) {
			String builder2 = "<query xmlns='net263:saas:list' work='true' lang='%s' ver='%s'/>";
			result = String.format(builder2, lang, version);
		}

		return result;
	}

	public void setAppList(List<CompanyApp> appList) {
		this.appList = appList;
	}

}
