/*
 * Loads one banner ad unit through a vendor adapter created by class name. It logs request, load
 * and failure events, then forwards the adapter's callbacks to the owning manager's listener.
 * bLoading blocks overlapping requests, while bLoaded marks a view as ready to show. The adapter
 * is created on the first request and kept until destroy.
 */
package com.common.android.ads.platform.multiple;

import android.os.Bundle;
import android.view.View;

import com.common.android.ads.AdType;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.base.MkAdBasePlugin;
import com.common.android.base.adunit.AdCloseType;
import com.common.android.utils.TLog;

/**
 * One banner ad unit, loading through its vendor's adapter and reporting to MkMultipleBanners.
 */
public class MkBannerAd implements MkAdBasePlugin.MkAdPluginListener {
    private static final String TAG = AdsMsg.AD_LOG_TAG_BANNER;
    /**
     * Prefix passed with every AdsMsg event this class sends.
     */
    private static final String EVENT_PREFIX = "banner_";

    private final AdUnitEntry mEntry;
    private final MkInnerBannerListener mListener;
    private MkAdBasePlugin mPlugin;
    private boolean bLoaded = false;
    private boolean bLoading = false;

    MkBannerAd(AdUnitEntry entry, MkInnerBannerListener listener) {
        mEntry = entry;
        mListener = listener;
    }

    public String getAdID() {
        return mEntry.getAdUnitId();
    }

    public boolean isLoaded() {
        return bLoaded;
    }

    public View getAdView() {
        return mPlugin == null ? null : mPlugin.getAdView();
    }

    /**
     * Requests the banner, again when it is loaded already (refresh).
     */
    public void preload(String reason) {
        // While a request is in flight, further calls do nothing until the adapter reports loaded
        // or failed.
        if (bLoading) {
            return;
        }
        TLog.d(TAG, "request [" + getAdID() + "], reason: " + reason);
        bLoading = true;
        AdsMsg.sendAdRequestEvent(EVENT_PREFIX, getAdID());
        // The adapter is built once and reused for refreshes; a vendor with no plugin class name
        // never gets one.
        if (mPlugin == null && mEntry.getVendor().getPluginClassName() != null) {
            mPlugin = MkAdBasePlugin.createPlugin(mEntry.getVendor().getPluginClassName(),
                    new MkAdBasePlugin.AdUnitConfig(AdType.AdTypeBannerAds, mEntry.getExtra()), this);
        }
        // Also covers createPlugin returning nothing. Reporting through the failure callback
        // clears bLoading, so a later preload can try again.
        if (mPlugin == null) {
            onAdPluginFailedToLoad("no adapter for " + mEntry.getVendor());
            return;
        }
        mPlugin.requestBannerAd();
    }

    public void destroy() {
        if (mPlugin != null) {
            mPlugin.onDestroy();
            // Dropping the reference makes the next preload build a fresh adapter.
            mPlugin = null;
        }
    }

    @Override
    public void onAdPluginBeforeToLoad() {
    }

    @Override
    public void onAdPluginLoaded() {
        bLoading = false;
        bLoaded = true;
        AdsMsg.sendAdLoadedEvent(EVENT_PREFIX, getAdID());
        mListener.onBannerAdLoaded(this);
    }

    @Override
    public void onAdPluginFailedToLoad(String error) {
        bLoading = false;
        // A failed refresh also clears bLoaded, so the manager's getLoadedBanner stops offering
        // this unit even if it was showing.
        bLoaded = false;
        Bundle extras = new Bundle();
        extras.putString(AdsMsg.AD_ID_KEY, getAdID());
        extras.putString(AdsMsg.KEY_FAILD_REASON, error);
        AdsMsg.sendAdLoadFailedEvent(EVENT_PREFIX, getAdID(), extras);
        mListener.onBannerAdFailedToLoad(this, error);
    }

    @Override
    public void onAdPluginOpened() {
        mListener.onBannerAdOpened(this);
    }

    @Override
    public void onAdPluginOpenFailed(String error) {
        // A failed open is only logged and the manager is not told.
        TLog.w(TAG, "open failed [" + getAdID() + "]: " + error);
    }

    @Override
    public void onAdPluginClicked() {
        mListener.onBannerAdClicked(this);
    }

    @Override
    public void onAdPluginClosed(AdCloseType closeType) {
        mListener.onBannerAdClosed(this);
    }
}
