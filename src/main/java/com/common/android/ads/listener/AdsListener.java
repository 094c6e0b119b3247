package com.common.android.ads.listener;

/**
 * What the app hears of its ads; adType is one of com.common.android.ads.AdType.
 */
public interface AdsListener {
    void onAdsLoaded(int adType);

    void onAdsFailed(int adType, String error);

    void onAdsOpened(int adType);

    void onAdsClosed(int adType);

    void onAdsClicked(int adType);

    void onAdsRewarded(int adType);
}
