/*
 * Queries a payment account service for one app id. The server method comes from the Type set
 * before sending: querySelAccList for GETBALANCE or getUserPassCode for GETPASSCODE. The other
 * fields hold a parsed reply: error code and message, main and attached balances, limit, no-cash
 * account data, passcodes and unit. Only appId and the request type reach the XML.
 */
package com.em.mobile.packet;

import org.jivesoftware.smack.packet.IQ;

/**
 * @category　便捷支付　用户账户信息查询
 */
public class EmMtpyInfo extends IQ {

	// 服务器错误码
	private int codeString = 0;
	private String mainBalance;

	/**
	 * @return codeString
	 */
	public int getCodeString() {
		return codeString;
	}

	// 设置当前错误码
	public void setCode(int code) {
		codeString = code;
	}

	private String msg;

	/**
	 * @return msg
	 */
	public String getMsg() {
		return msg;
	}

	// 设置当前错误信息
	public void setMsg(String msg) {
		this.msg = msg;
	}

	private String selAccountName;

	/**
	 * @return selAccountName
	 */
	public String getSelAccountName() {
		return selAccountName;
	}

	/**
	 * 设置当前查询的 账户名 （称）
	 * 
	 * @param selAccountName
	 *            账户的名字
	 */

	public void setSelAccountName(String selAccountName) {
		this.selAccountName = selAccountName;

	}

	/**
	 * @return mainBalance
	 */
	public String getMainBalance() {
		return mainBalance;
	}

	/**
	 * 设置查询账户的　主数据
	 * 
	 * @param balance
	 *            (String)
	 */
	public void setMainBalance(String balance) {
		mainBalance = balance;
	}

	private String attacBalance;
		
	public String getAttacBalance() {
		return attacBalance;
	}

	public void setAttacBalance(String attacBalance) {
		this.attacBalance = attacBalance;
	}
	
	private String limitAmount;

	public String getLimitAmount() {
		return limitAmount;
	}

	public void setLimitAmount(String limitAmount) {
		this.limitAmount = limitAmount;
	}
	
	private String selNocashAcc;

	public String getSelNocashAcc() {
		return selNocashAcc;
	}

	public void setSelNocashAcc(String selNocashAcc) {
		this.selNocashAcc = selNocashAcc;
	}
	
	private String selNocashName;

	public String getSelNocashName() {
		return selNocashName;
	}

	public void setSelNocashName(String selNocashName) {
		this.selNocashName = selNocashName;
	}
	
	private String selNocashBalance;

	public String getSelNocashBalance() {
		return selNocashBalance;
	}

	public void setSelNocashBalance(String selNocashBalance) {
		this.selNocashBalance = selNocashBalance;
	}
	
	private String hostPasscode;

    public String getHostPasscode() {
        return hostPasscode;
    }

    public void setHostPasscode(String hostPasscode) {
        this.hostPasscode = hostPasscode;
    }

    private String guestPasscode;

    public String getGuestPasscode() {
        return guestPasscode;
    }

    public void setGuestPasscode(String guestPasscode) {
        this.guestPasscode = guestPasscode;
    }
	
	private String appId;
	private String unit;
	
	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}
	
	/**
	 * Overloads the base setType, because this Type is a nested enum separate from IQ.Type. It
	 * changes only which method name is written; the IQ's own type stays at its default of get.
	 */
	public void setType(Type t) {
		type = t;
	}

	public enum Type {
		GETBALANCE, GETPASSCODE
	}
	
	/**
	 * Null until setType(Type) runs. While null, the method element is written empty.
	 */
	private Type type;
	
	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
	
	/**
	 * Never read by getChildElementXML; the method name sent is chosen from type instead.
	 */
	private String method;
	
	/**
	 * 获取当前查询的操作方法
	 * 
	 * @return str(String) 当前查询的方法
	 */
	public String getMethod() {
		return method;
	}

	/**
	 * 设置当前查询的操作 方法
	 * 
	 * @param method
	 *            (String) 查询的方法
	 */
	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * For example, appId "7" with GETPASSCODE gives an appid of 7 and a method of getUserPassCode
	 * inside the query.
	 */
	public String getChildElementXML() {

		StringBuffer buf = new StringBuffer(
				"<query xmlns='net263:get:mtpyinfo'>");

		buf.append("<appid>");
		// Appended as is and not escaped. A null appId is written as the text "null" by
		// StringBuffer.
		buf.append(appId);
		buf.append("</appid>");

		buf.append("<method>");
		if (type == Type.GETBALANCE) {
			buf.append("querySelAccList");
		} else if (type == Type.GETPASSCODE) {
			buf.append("getUserPassCode");
		}

		buf.append("</method>");

		buf.append("</query>");
		return buf.toString();
	}

}
