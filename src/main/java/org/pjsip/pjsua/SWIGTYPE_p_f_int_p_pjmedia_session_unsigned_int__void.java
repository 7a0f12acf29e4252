/*
 * Opaque holder of a raw native address for a function taking an int, a session and an unsigned
 * int.
 */
package org.pjsip.pjsua;

public class SWIGTYPE_p_f_int_p_pjmedia_session_unsigned_int__void {
  private long swigCPtr;

  protected SWIGTYPE_p_f_int_p_pjmedia_session_unsigned_int__void(long cPtr, boolean bFutureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_int_p_pjmedia_session_unsigned_int__void() {
    swigCPtr = 0;
  }

  /**
   * A null wrapper yields 0, so passing null reaches native code as a null address.
   */
  protected static long getCPtr(SWIGTYPE_p_f_int_p_pjmedia_session_unsigned_int__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
