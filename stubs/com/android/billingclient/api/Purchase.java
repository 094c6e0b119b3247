// Stand-in for the Google Play Billing library (not served by Maven Central): a purchase is its order JSON as Google Play signed it plus the signature; its fields are read from that JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    /** Set by the store when the purchase is acknowledged after it was signed. */
    boolean mAcknowledged;

    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        new JSONObject(jsonPurchaseInfo);
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    private JSONObject json() {
        try {
            return new JSONObject(mOriginalJson);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public List<String> getProducts() {
        return Collections.singletonList(json().optString("productId"));
    }

    public String getPurchaseToken() {
        return json().optString("purchaseToken");
    }

    /** The order JSON's purchaseState 4 marks a payment still pending. */
    public int getPurchaseState() {
        return json().optInt("purchaseState") == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return mAcknowledged || json().optBoolean("acknowledged");
    }
}
