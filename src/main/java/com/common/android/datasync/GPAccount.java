package com.common.android.datasync;

/**
 * A Google account (MD5) and app package (MD5) with the user id they map to under Accounts.
 */
public class GPAccount {
    private final String mAccount;
    private final String mUserID;
    private final String mAppPkgName;

    public GPAccount(String account, String userID, String appPkgName) {
        mAccount = account;
        mUserID = userID;
        mAppPkgName = appPkgName;
    }

    public String getAccount() {
        return mAccount;
    }

    public String getUserID() {
        return mUserID;
    }

    public String getAppPkgName() {
        return mAppPkgName;
    }
}
