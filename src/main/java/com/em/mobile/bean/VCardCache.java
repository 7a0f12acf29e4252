/*
 * Pairs raw image bytes with a sign string; the two-argument constructor stores lastModified as
 * sign.
 */
package com.em.mobile.bean;

public class VCardCache {
	private byte[] imagebytes;
	private String sign;

	public VCardCache() {
	}

	public VCardCache(byte[] bytes, String lastModified) {
		// Keeps the caller's array reference, not a copy.
		this.imagebytes = bytes;
		this.sign = lastModified;
	}

	public byte[] getImagebytes() {
		return imagebytes;
	}

	public void setImagebytes(byte[] imagebytes) {
		this.imagebytes = imagebytes;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

}
