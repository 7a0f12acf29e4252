/*
 * Hashes a string with MD5 and returns its 32-character lowercase hex digest. It returns null if
 * anything throws, including a null input.
 */
package com.em.mobile.util;

import java.security.MessageDigest;

public class MD5 {

    public static String encryptStr(String strPassword) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("md5");
            // getBytes uses the platform default charset.
            byte[] b = md5.digest(strPassword.getBytes());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < b.length; ++i) {
                // The mask maps negative bytes to 0..255, so the hex has no sign extension.
                String t = Integer.toHexString(b[i] & 0xFF);
                // Single digits are padded, e.g. 0x0a gives "a" and is written as "0a".
                if (t.length() == 1) {
                    sb.append("0" + t);
                } else {
                    sb.append(t);
                }
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
