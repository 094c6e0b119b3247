/*
 * Exposes MD5Util's lower-case hex MD5 under a short name; null input gives "".
 */
package com.common.android.datasync;

import com.common.android.utils.MD5Util;

public class EncryptUtil {

    public static String MD5(String value) {
        return MD5Util.getValueEncodeByMD5(value);
    }
}
