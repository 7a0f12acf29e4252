/*
 * Lazily created process-wide singleton over native call-control methods; getInstance only
 * constructs it, while delInstance runs deinit and clears the field so a later getInstance makes a
 * new one.
 */
package org.pjsip.pjmedia;

public class pjsipJNI {
	private static pjsipJNI instance = null;
	private pjsipJNI() {
	}
	
	public static synchronized pjsipJNI getInstance() {
		if (instance == null) {
			// Construction runs no native code here, so the caller has to invoke init before using
			// the other methods.
			instance = new pjsipJNI();
		}

		return instance;
	}

	public static synchronized void delInstance() {
		if (instance != null) {
			instance.deinit();
			instance = null;
		}
	}
	
	public native int init();
	public native int deinit();
	public native int Accept();
	public native int Login(String user, String password);
	public native int Logout();
	public native int Call(String number);
	public native int HangUp();
	public native int SendDTMF(char dtmf, int method);
	public native int Mute(boolean send, boolean recv);
	public native void SetSipServer(String ip, int port);
	public native void SetLocalPort(int port);
	public native void setOberver(EM2PHONEObserver observer);
}
