package com.common.android.iap;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Hears the purchases found when restoring: the billing response code and the verified purchases.
 */
public interface QueryInventoryFinishedListener {
    void onQueryInventoryFinished(int responseCode, List<Purchase> purchases);
}
