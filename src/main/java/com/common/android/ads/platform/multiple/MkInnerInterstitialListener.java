/*
 * Internal callback for full-screen ad events in this package; each method takes the
 * MkFullScreenAd it concerns, so one listener can tell several ads apart.
 */
package com.common.android.ads.platform.multiple;

interface MkInnerInterstitialListener {
    public void onInterstitialAdLoaded(MkFullScreenAd ad);


    public void onInterstitialAdFailedToLoad(MkFullScreenAd ad, String error);

    public void onInterstitialAdClosed(MkFullScreenAd ad);

    public void onInterstitialAdLeftApplication(MkFullScreenAd ad);

    public void onInterstitialAdOpened(MkFullScreenAd ad);

    public void onInterstitialAdOpenedFailed(MkFullScreenAd ad);

}
