/*
 * Gson model of the ads_remote_config value: six comma-separated ad unit lists, one per ad type
 * and per phone or tablet. A field whose key is absent from the JSON stays null. MkMultipleBanners
 * and MkMultipleRewards use a non-null config in place of the manifest even for a type it leaves
 * out, so such a type ends up with no units.
 */
package com.common.android.ads;

import com.google.gson.annotations.SerializedName;

/**
 * Ad unit lists per ad type and device, each comma separated as in the manifest meta-data.
 */
public class AdsRemoteConfig {
    @SerializedName("phone_interstitial")
    private String mPhoneInterstitialIds;
    @SerializedName("pad_interstitial")
    private String mPadInterstitialIds;
    @SerializedName("phone_rewarded")
    private String mPhoneRewardedIds;
    @SerializedName("pad_rewarded")
    private String mPadRewardedIds;
    @SerializedName("phone_banner")
    private String mPhoneBannerIds;
    @SerializedName("pad_banner")
    private String mPadBannerIds;

    public String getPhoneInterstitialIds() {
        return mPhoneInterstitialIds;
    }

    public String getPadInterstitialIds() {
        return mPadInterstitialIds;
    }

    public String getPhoneRewardedIds() {
        return mPhoneRewardedIds;
    }

    public String getPadRewardedIds() {
        return mPadRewardedIds;
    }

    public String getPhoneBannerIds() {
        return mPhoneBannerIds;
    }

    public String getPadBannerIds() {
        return mPadBannerIds;
    }
}
