package com.common.android.utils;

public class CheckDoubleClickOrCall {
    private static long mLastCallTime = 0;

    /**
     * @return true when called again within intervalMs of the last call
     */
    public static synchronized boolean isFastDoubleClickOrCall(long intervalMs) {
        long now = System.currentTimeMillis();
        boolean fast = now - mLastCallTime < intervalMs;
        mLastCallTime = now;
        return fast;
    }
}
