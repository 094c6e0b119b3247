// Stand-in for the Google Play Billing library (not served by Maven Central): a callback the app implements.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
