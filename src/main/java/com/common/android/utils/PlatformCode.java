package com.common.android.utils;

import android.content.Context;

public class PlatformCode {

    /**
     * @return the package of the app store that AppUtils.getStoreCode names (Google Play for 32)
     */
    public static String getAppStorePkgName(Context context) {
        return AppUtils.getStoreCode(context) == 33 ? "com.amazon.venezia" : "com.android.vending";
    }
}
