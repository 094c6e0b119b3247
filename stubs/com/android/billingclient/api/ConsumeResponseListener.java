// Stand-in for the Google Play Billing library (not served by Maven Central): a callback the app implements.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
