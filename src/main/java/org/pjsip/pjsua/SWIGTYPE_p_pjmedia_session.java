/*
 * Opaque holder of a raw native session address; the no-argument constructor leaves it 0.
 */
package org.pjsip.pjsua;

public class SWIGTYPE_p_pjmedia_session {
  private long swigCPtr;

  protected SWIGTYPE_p_pjmedia_session(long cPtr, boolean bFutureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_pjmedia_session() {
    swigCPtr = 0;
  }

  /**
   * A null wrapper yields 0, the null native address.
   */
  protected static long getCPtr(SWIGTYPE_p_pjmedia_session obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
