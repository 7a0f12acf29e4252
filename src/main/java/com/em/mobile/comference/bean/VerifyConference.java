/*
 * Reads the sessionId string from a JSON answer into a VerifyConference, and returns null when the
 * text is not a JSON object or has no sessionId.
 */
package com.em.mobile.comference.bean;

import org.json.JSONObject;

public class VerifyConference {
	
	 private static final String SESSIONID_KEY = "sessionId";
	
	 private String sessionId;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	/**
	 * 解析interface对应的结果，分析返回内容
	 * @param res
	 * @return
	 */
	public static VerifyConference parseJson2Bean(String res) {
		// JSONObject throws on text that is not an object, and getString throws when sessionId is
		// missing; both end in the catch and give null.
		try {
			JSONObject obj = new JSONObject(res);
			String sessionId = obj.getString(SESSIONID_KEY);
			if (null != sessionId) {
				VerifyConference v = new VerifyConference();
				v.setSessionId(sessionId);
				return v;
			}
		} catch (Exception e) {
			// 解析失败返回null
		}
		return null;
	}
	
	

}
