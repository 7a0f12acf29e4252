/*
 * Opaque holder of a raw native address for a function taking a port and a const frame and
 * returning int.
 */
package org.pjsip.pjsua;

public class SWIGTYPE_p_f_p_pjmedia_port_p_q_const__pjmedia_frame__int {
  private long swigCPtr;

  protected SWIGTYPE_p_f_p_pjmedia_port_p_q_const__pjmedia_frame__int(long cPtr, boolean bFutureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_p_pjmedia_port_p_q_const__pjmedia_frame__int() {
    swigCPtr = 0;
  }

  /**
   * A null wrapper yields 0, so passing null reaches native code as a null address.
   */
  protected static long getCPtr(SWIGTYPE_p_f_p_pjmedia_port_p_q_const__pjmedia_frame__int obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
