/*
 * Callback type whose only method is implemented in native code and receives a negotiation status.
 */
package org.pjsip.pjmedia;

public class EM2EMObserver {	
	public native void OnNegotiateComplete(int status);
}
