/*
 * Base for ad network adapters, each created by reflection from a class name and given its ad unit
 * config and listener. A subclass's request method can hand its SDK initializer the listener from
 * processBannerRequestAfterSDKInitialized or processFullScreenAdRequestAfterSDKInitialized. Then
 * loadBanner or loadInterstitialOrReward runs once the SDK reports success, and a failed
 * initialization reaches the plugin listener as a load failure.
 */
package com.common.android.base;

import android.view.View;

import com.common.android.ads.AdType;
import com.common.android.base.adunit.AdCloseType;
import com.common.android.base.callback.SDKInitializeListener;
import com.common.android.utils.TLog;

/**
 * An ad network adapter for one ad unit: initializes its SDK, then loads and shows through it,
 * reporting to its MkAdPluginListener.
 */
public abstract class MkAdBasePlugin {

    public interface MkAdPluginListener {
        void onAdPluginBeforeToLoad();

        void onAdPluginLoaded();

        void onAdPluginFailedToLoad(String error);

        void onAdPluginOpened();

        void onAdPluginOpenFailed(String error);

        void onAdPluginClicked();

        void onAdPluginClosed(AdCloseType closeType);
    }

    /**
     * Holds the ad type and app id for one ad unit and is fixed at construction. isRewardAd and
     * getAppId read its fields directly.
     */
    public static class AdUnitConfig {
        private final int mAdType;
        private final String mAppId;

        /**
         * @param appId what the unit entry carries after its vendor prefix (IronSource's app key)
         */
        public AdUnitConfig(int adType, String appId) {
            mAdType = adType;
            mAppId = appId;
        }

        /**
         * Interstitial and rewarded types count as full screen; every other type, such as a
         * banner, does not.
         */
        public boolean isFullScreenAd() {
            return mAdType == AdType.AdTypeInterstitialAds || mAdType == AdType.AdTypeRewardedAds;
        }
    }

    protected boolean bSkippedRewardedVideo = false;
    private AdUnitConfig mAdUnitConfig;
    private MkAdPluginListener mMkAdPluginListener;

    /**
     * Creates the adapter by class name, as MkMediationSDKsMonitor creates initializers; null when it is missing.
     */
    public static MkAdBasePlugin createPlugin(String className, AdUnitConfig adUnitConfig, MkAdPluginListener listener) {
        try {
            // The class needs an accessible no-argument constructor. The config and listener are
            // assigned only after construction, so a subclass constructor sees both as null.
            MkAdBasePlugin plugin = (MkAdBasePlugin) Class.forName(className).newInstance();
            plugin.mAdUnitConfig = adUnitConfig;
            plugin.mMkAdPluginListener = listener;
            return plugin;
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            TLog.e("MkAdBasePlugin", "no adapter " + className + ": " + e);
            return null;
        }
    }

    public AdUnitConfig getAdUnitConfig() {
        return mAdUnitConfig;
    }

    public boolean isRewardAd() {
        return mAdUnitConfig.mAdType == AdType.AdTypeRewardedAds;
    }

    public String getAppId() {
        return mAdUnitConfig.mAppId;
    }

    public MkAdPluginListener getMkAdPluginListener() {
        return mMkAdPluginListener;
    }

    /**
     * Wraps a load step in an SDK listener. On success it runs the step, the initializing callback
     * does nothing, and on failure the SDK's error goes to onAdPluginFailedToLoad, but only if a
     * plugin listener is set.
     */
    private SDKInitializeListener afterSDKInitialized(final Runnable load) {
        return new SDKInitializeListener() {
            @Override
            public void onSDKInitSuccess() {
                load.run();
            }

            @Override
            public void onSDKInitializing() {
            }

            @Override
            public void onSDKInitFailed(String error) {
                if (getMkAdPluginListener() != null) {
                    getMkAdPluginListener().onAdPluginFailedToLoad(error);
                }
            }
        };
    }

    protected SDKInitializeListener processBannerRequestAfterSDKInitialized() {
        // The method reference binds to this plugin, so the subclass's own loadBanner override is
        // the one that runs.
        return afterSDKInitialized(this::loadBanner);
    }

    protected SDKInitializeListener processFullScreenAdRequestAfterSDKInitialized() {
        return afterSDKInitialized(this::loadInterstitialOrReward);
    }

    public abstract View getAdView();

    public abstract void requestBannerAd();

    public abstract void requestFullScreenAd();

    protected abstract void loadBanner();

    protected abstract void loadInterstitialOrReward();

    public abstract boolean showInterstitialOrRewardAd();

    public abstract boolean isAdLoaded();

    public abstract void onDestroy();

    public abstract String getSDKName();
}
