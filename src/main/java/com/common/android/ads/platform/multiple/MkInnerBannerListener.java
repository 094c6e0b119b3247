/*
 * Internal callback for banner ad events in this package; each method takes the MkBannerAd it
 * concerns, so one listener can serve several ads.
 */
package com.common.android.ads.platform.multiple;

interface MkInnerBannerListener {
    public void onBannerAdLoaded(MkBannerAd ad);


    public void onBannerAdFailedToLoad(MkBannerAd ad, String error);

    public void onBannerAdClosed(MkBannerAd ad);

    public void onBannerAdClicked(MkBannerAd ad);

    public void onBannerAdOpened(MkBannerAd ad);

    public void onBannerAdLeftApplication(MkBannerAd ad);
}
