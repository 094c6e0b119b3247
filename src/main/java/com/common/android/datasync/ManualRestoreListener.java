/*
 * Told when a manual restore completes, with the user id it produced.
 */
package com.common.android.datasync;

public interface ManualRestoreListener {
    void onManualRestoreCompleted(String userId);
}
