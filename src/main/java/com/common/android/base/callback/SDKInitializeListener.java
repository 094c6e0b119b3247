/*
 * Three callbacks for initialization: succeeded, still in progress, or failed with an error text.
 */
package com.common.android.base.callback;

public interface SDKInitializeListener {
    void onSDKInitSuccess();

    void onSDKInitializing();

    void onSDKInitFailed(String error);
}
