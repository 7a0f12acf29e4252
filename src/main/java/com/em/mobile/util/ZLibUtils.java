/*
 * Compresses a byte array in one call with a zlib Deflater, collecting the output in 1024-byte
 * chunks.
 */
package com.em.mobile.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

public class ZLibUtils {

	/**
	 * zlib (Deflater) compression of the whole array.
	 */
	public static byte[] compress(byte[] data) {
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
		byte[] buf = new byte[1024];
		// Because finish() was called, deflating until finished() drains all of the output.
		while (!deflater.finished()) {
			int count = deflater.deflate(buf);
			bos.write(buf, 0, count);
		}
		deflater.end();
		return bos.toByteArray();
	}
}
