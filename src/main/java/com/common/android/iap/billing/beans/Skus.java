package com.common.android.iap.billing.beans;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The product list JSON (configProductIds, iap.txt): {"skus": [Sku, ...]}.
 */
public class Skus {
    @SerializedName("skus")
    private List<Sku> mSkus;

    public List<Sku> getSkus() {
        return mSkus;
    }
}
