package com.common.android.datasync;

public interface RestoreListener {
    void onRestoreSuccess();

    /**
     * @param error a message, or {"errorCode": one of DataBackupHelper's ERR_*} for a manual restore
     */
    void onRestoreFailed(String error);
}
