/*
 * One lazily created instance that hands back whatever Application CustomActivityManager holds,
 * keeping no state of its own.
 */
package com.common.android.utils;

import android.app.Application;

public class MkSDK {
    private static MkSDK instance;

    public static MkSDK getInstance() {
        if (instance == null) {
            synchronized (MkSDK.class) {
                if (instance == null) {
                    instance = new MkSDK();
                }
            }
        }
        return instance;
    }

    public Application getApplication() {
        return CustomActivityManager.getInstance().getApplication();
    }
}
