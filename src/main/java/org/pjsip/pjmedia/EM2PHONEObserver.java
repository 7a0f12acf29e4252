/*
 * Callback type whose methods are all implemented in native code, one per login, call or hang-up
 * event, some carrying a status, code or number.
 */
package org.pjsip.pjmedia;

public class EM2PHONEObserver {	
	public  native void OnAccept();
	public  native void OnLogin(int status);
	public  native void OnLoginOut(int status);
	public  native void OnCall(String number);
	public  native void OnCallFailed(int code);
	public  native void OnRing();
	public  native void OnTimeOut();
	public  native void OnHangUp();
	public  native void OnReject(int code);
}
