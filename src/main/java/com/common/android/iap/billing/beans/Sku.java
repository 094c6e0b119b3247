package com.common.android.iap.billing.beans;

import com.google.gson.annotations.SerializedName;

/**
 * One product of the product list JSON: {"id": "...", "type": "inapp" | "subs", "flag": "consume" | ""}.
 */
public class Sku {
    public static final String TYPE_SUBS = "subs";
    public static final String FLAG_CONSUME = "consume";

    @SerializedName("id")
    private String mId;
    @SerializedName("type")
    private String mType;
    @SerializedName("flag")
    private String mFlag;

    public String getId() {
        return mId;
    }

    public String getType() {
        return mType;
    }

    public String getFlag() {
        return mFlag;
    }
}
