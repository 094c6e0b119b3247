/*
 * Passed to MkAdPluginListener.onAdPluginClosed, telling whether the ad was skipped or completed.
 */
package com.common.android.base.adunit;

public enum AdCloseType {
    SKIPPED,
    COMPLETED
}
