// Stand-in for the Google Play Billing library (not served by Maven Central): connects at once and answers unpaid; only a test's own addProduct / addPurchase puts a product or a purchase in its store. Answers come on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    private static final Map<String, ProductDetails> sProducts = new HashMap<>();
    /** The user's purchases, each with its product type. */
    private static final Map<Purchase, String> sPurchases = new LinkedHashMap<>();

    private final PurchasesUpdatedListener mListener;
    private boolean mReady;

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    /** Puts a product on sale, from its details JSON (productId, type, subscriptionOfferDetails). */
    public static void addProduct(String productDetailsJson) {
        ProductDetails details = new Gson().fromJson(productDetailsJson, ProductDetails.class);
        sProducts.put(details.getProductId(), details);
    }

    /** Gives the user a purchase of that product type: queries find it, a billing flow for its product delivers it. */
    public static void addPurchase(String productType, Purchase purchase) {
        sPurchases.put(purchase, productType);
    }

    /** Empties the store: no product, no purchase. */
    public static void clear() {
        sProducts.clear();
        sPurchases.clear();
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    public boolean isReady() {
        return mReady;
    }

    public void startConnection(BillingClientStateListener listener) {
        mReady = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        mReady = false;
    }

    public BillingResult isFeatureSupported(String feature) {
        return answer(BillingResponseCode.OK, "");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.mProductList) {
            ProductDetails details = sProducts.get(product.mProductId);
            if (mReady && details != null && details.getProductType().equals(product.mProductType)) {
                found.add(details);
            }
        }
        BillingResult result = answer(BillingResponseCode.OK, "");
        post(() -> listener.onProductDetailsResponse(result, found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> found = new ArrayList<>();
        for (Map.Entry<Purchase, String> entry : sPurchases.entrySet()) {
            if (mReady && entry.getValue().equals(params.mProductType)) {
                found.add(entry.getKey());
            }
        }
        BillingResult result = answer(BillingResponseCode.OK, "");
        post(() -> listener.onQueryPurchasesResponse(result, found));
    }

    /**
     * The user sees the product's sheet: a product not on sale is ITEM_UNAVAILABLE; otherwise the flow is
     * launched (OK) and the listener hears the user's purchase of it, if one was put in, or USER_CANCELED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        ProductDetails details = params.mProductDetailsParamsList.isEmpty() ? null : params.mProductDetailsParamsList.get(0).mProductDetails;
        if (details == null || !sProducts.containsKey(details.getProductId())) {
            return answer(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase");
        }
        BillingResult launched = answer(BillingResponseCode.OK, "");
        if (launched.getResponseCode() == BillingResponseCode.OK) {
            Purchase bought = find(details.getProductId(), null);
            post(() -> mListener.onPurchasesUpdated(bought == null ? new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled")
                    : new BillingResult(BillingResponseCode.OK, ""), bought == null ? null : Collections.singletonList(bought)));
        }
        return launched;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = find(null, params.mPurchaseToken);
        if (purchase != null) {
            purchase.mAcknowledged = true;
        }
        BillingResult result = answer(purchase == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK, "");
        post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase purchase = find(null, params.mPurchaseToken);
        BillingResult result = answer(purchase == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK, "");
        if (result.getResponseCode() == BillingResponseCode.OK) {
            sPurchases.remove(purchase);
        }
        post(() -> listener.onConsumeResponse(result, params.mPurchaseToken));
    }

    /** @return the user's purchase of that product or with that token, or null */
    private static Purchase find(String productId, String purchaseToken) {
        for (Purchase purchase : sPurchases.keySet()) {
            if (purchase.getProducts().contains(productId) || purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    private BillingResult answer(int code, String debugMessage) {
        return mReady ? new BillingResult(code, debugMessage) : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
