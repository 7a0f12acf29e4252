/*
 * Interns strings taken from slices of a char array in a fixed 512-slot table, so repeated slices
 * can share one String. Each slot keeps only the string last stored there, and a different string
 * that lands in the same slot replaces it.
 */
package com.em.mobile.util.json;

public final class StringPool {
	private final String[] pool = new String[512];

	private static boolean contentEquals(String s, char[] array, int start, int length) {
		if (s.length() != length) {
			return false;
		}
		for (int i = 0; i < length; i++) {
			if (array[start + i] != s.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	public String get(char[] array, int start, int length) {
		int hashCode = 0;
		for (int i = start; i < start + length; i++) {
			hashCode = 31 * hashCode + array[i];
		}
		// spread the hash bits before masking to the pool size
		hashCode ^= (hashCode >>> 20) ^ (hashCode >>> 12);
		hashCode ^= (hashCode >>> 7) ^ (hashCode >>> 4);
		// The table size is a power of two, so masking with 511 keeps the low 9 bits and gives an
		// index from 0 to 511.
		hashCode &= pool.length - 1;

		String result = pool[hashCode];
		if (result == null || !contentEquals(result, array, start, length)) {
			result = new String(array, start, length);
			pool[hashCode] = result;
		}

		return result;
	}
}
