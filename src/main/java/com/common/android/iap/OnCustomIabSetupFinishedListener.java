package com.common.android.iap;

/**
 * Hears the result of connecting to the billing service.
 */
public interface OnCustomIabSetupFinishedListener {
    void onIabSetupFinished(IabResult result);
}
