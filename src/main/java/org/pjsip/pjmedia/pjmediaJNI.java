/*
 * Lazily created process-wide singleton over native media methods: getInstance builds it and runs
 * init once, and delInstance runs deinit and clears it so the next getInstance starts afresh.
 */
package org.pjsip.pjmedia;

public class pjmediaJNI {
	/**
	 * Read and written only inside the two synchronized static methods, so both are guarded by the
	 * class lock.
	 */
	private static pjmediaJNI instance = null;
	private pjmediaJNI() {
	}	
	public static synchronized pjmediaJNI getInstance() {
		if (instance == null) {
			instance = new pjmediaJNI();
			instance.init();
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
	
	public native String getLocalSdp();
	public native String getLocalSdp(String ipAddr);
	public native int setRemoteSdp(String sdp);
	public native int StartNegotiate();
	public native int Mute(boolean bMute);
	public native void stopSession();
	public native void setOberver(EM2EMObserver observer);
}
