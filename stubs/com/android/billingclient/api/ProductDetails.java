// Stand-in for the Google Play Billing library (not served by Maven Central): a product on sale, read from its details JSON.
package com.android.billingclient.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProductDetails {
    @SerializedName("productId")
    private String mProductId;
    @SerializedName("type")
    private String mType;
    @SerializedName("subscriptionOfferDetails")
    private List<SubscriptionOfferDetails> mSubscriptionOfferDetails;

    public String getProductId() {
        return mProductId;
    }

    public String getProductType() {
        return mType;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return mSubscriptionOfferDetails;
    }

    public static class SubscriptionOfferDetails {
        @SerializedName("offerToken")
        private String mOfferToken;
        @SerializedName("pricingPhases")
        private List<PricingPhase> mPricingPhases;

        public String getOfferToken() {
            return mOfferToken;
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases(mPricingPhases);
        }
    }

    public static class PricingPhases {
        private final List<PricingPhase> mPricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            mPricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return mPricingPhaseList;
        }
    }

    /**
     * Only the price in micros is read here, whereas the library's PricingPhase also gives the
     * formatted price, currency code, billing period, billing cycle count and recurrence mode.
     */
    public static class PricingPhase {
        @SerializedName("priceAmountMicros")
        private long mPriceAmountMicros;

        public long getPriceAmountMicros() {
            return mPriceAmountMicros;
        }
    }
}
