package com.em.mobile.common;

/**
 * Call and session events. OnLogin, OnLoginOut, OnCallFailed and OnReject carry a result code in
 * hr.
 */
public interface EM2PhoneObserver {

	/**
	 * 与电信云会议平台登录后的结果回调函数
	 * @param hr
	 */
	void OnLogin(int hr);    

	/**
	 * 与电信云会议平台注销后的结果回调函数
	 * @param hr
	 */
	void OnLoginOut(int hr);  

	/**
	 * 回拨呼叫告知呼入信息或其他的呼入呼出需要做的事情
	 * @param phoneNum
	 */
	void OnCall(String phoneNum);
	
	/**
	 * 回拨失败回调函数，包含失败的原因信息
	 * @param hr
	 */
	void OnCallFailed(int hr);
	
	
	/**
	 * 终端响铃
	 */
	void OnRing();  
	
	/**
	 * 拒绝呼入的回调提示
	 * @param hr
	 */
	void OnReject(int hr);
	
	/**
	 * 对方接受了呼叫
	 */
	void OnAccept();
	
	/**
	 * 来自远方的挂断指令
	 */
	void OnHangUp();
	
	/**
	 * 发起的呼叫超时
	 */
	void OnTimeOut();  	
}
