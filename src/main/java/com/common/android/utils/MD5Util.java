/*
 * Computes the lower-case hex MD5 digest of a string's UTF-8 bytes. It returns "" for null input
 * or when the digest fails.
 */
package com.common.android.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class MD5Util {

    /**
     * @return the lower-case hex MD5 of value, or "" when it can't be computed
     */
    public static String getValueEncodeByMD5(String value) {
        if (value == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking gives the unsigned byte value, so each byte yields exactly two hex
                // digits (for example, -1 gives "ff"). The 16 digest bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            TLog.e("MD5Util", e.getMessage());
            return "";
        }
    }
}
