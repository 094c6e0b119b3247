/*
 * Integer codes for the ad kinds, passed as adType to listeners.
 */
package com.common.android.ads;

public class AdType {
    public static final int AdTypeBannerAds = 1;
    public static final int AdTypeInterstitialAds = 4;
    public static final int AdTypeRewardedAds = 5;
}
