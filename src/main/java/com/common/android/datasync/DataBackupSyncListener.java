/*
 * Declares one no-argument callback, onSyncFinished, for a finished synchronization.
 */
package com.common.android.datasync;

public interface DataBackupSyncListener {
    void onSyncFinished();
}
