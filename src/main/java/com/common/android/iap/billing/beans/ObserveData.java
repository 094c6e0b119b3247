package com.common.android.iap.billing.beans;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * A billing response code with the purchases it brought, as published to the observers.
 */
public class ObserveData {
    private int mCode;
    private List<Purchase> mPurchases;

    public ObserveData(int code, List<Purchase> purchases) {
        this.mCode = code;
        this.mPurchases = purchases;
    }

    public int getCode() {
        return mCode;
    }

    public List<Purchase> getPurchases() {
        return mPurchases;
    }
}
