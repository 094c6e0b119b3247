/*
 * Reads two real-name settings from the application's manifest meta-data through the app-wide
 * context: a sandbox flag and an app code string. If the context lookup or the meta-data read
 * throws, each method logs the exception and returns a fallback instead, false or "".
 */
package com.common.android.realname.utils;

import android.content.Context;
import android.os.Bundle;

import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;

/**
 * Realname 的一个Util Class
 */
public class RealNameUtils {

    public static boolean isSandboxForRealNameVerify() {
        try {
            Context context = CustomActivityManager.getInstance().getApplicationContext();
            Bundle metaData = AppUtils.getApplicationMetaData(context);
            // Bundle gives false for a missing key, while getString below gives null rather than
            // "" when its key is absent.
            return metaData.getBoolean("RealNameVerifySandbox");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getAliApiCode() {
        try {
            Context context = CustomActivityManager.getInstance().getApplicationContext();
            Bundle metaData = AppUtils.getApplicationMetaData(context);
            return metaData.getString("RealNameVerifyAppCode");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
