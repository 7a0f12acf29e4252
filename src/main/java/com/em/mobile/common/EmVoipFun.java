package com.em.mobile.common;

/**
 * SIP voice operations. Every int-returning method reports 0 for success, so callers must treat
 * any other value as a failure.
 */
public interface EmVoipFun {

	/**
	 * 设置sip服务器地址
	 * @param server ip地址或域名
	 * @param port 对应的端口号
	 */
	public  void SetSipServer(String server,int port);
	
	/**
	 * 设置本地绑定端口号
	 * @param localPort 要绑定的本地端口号
	 */
	public  void SetLocalPort(int localPort);
	
	/**
	 * sip注册
	 * @param userName 用户名
	 * @param password 密码
	 * @return 0 成功
	 */
	public  int Login(String userName, String password);
	
	/**
	 * sip注销
	 * @return 0 成功
	 */
	public  int Logout();
	
	 /**
	 * 发起sip呼叫
	 * @param callNumber 被呼叫的电话号码
	 * @return 0 成功
	 */
	public  int Call(String callNumber);
	
	 /**
	 * 接受电话
	 * @return 0 成功
	 */
	public  int Accept();

	/**
	 * 挂断电话
	 * @return 0 成功
	 */
	public  int HangUp();

	 /**
	 * 发送dtmf
	 * @param dtmf 如0到9一个字节
	 * @param length 发送持续时间
	 * @return 0 成功
	 */
	public  int SendDTMF(char dtmf, int length);

	/**
	 * 静音
	 * @return 0 成功
	 */
	public  int Mute(boolean muteMic, boolean mutePlayer);
}
