package com.common.android.realname.utils;

public class IDCardUtils {

    /**
     * In the real-name sandbox (meta-data "RealNameVerifySandbox") every caller is a tester.
     */
    public static boolean isTester(String name, String id) {
        return RealNameUtils.isSandboxForRealNameVerify();
    }
}
