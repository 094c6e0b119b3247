/*
 * Adapts the IronSource mediation SDK to the MkAdBasePlugin contract for banner, interstitial and
 * rewarded-video units. Both request methods go through initSDK. initSDK registers the full-screen
 * listeners on the static IronSource class, then hands the main activity, the app key and the base
 * class's post-initialization listener to MkIronSourceSDKInitializer. Loading and showing call
 * IronSource on the UI thread, and each IronSource callback is turned into the matching
 * getMkAdPluginListener event. The banner layout is kept in a field, created on the first load and
 * released in onDestroy.
 */
package com.common.android.mkironsourceadapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.common.android.base.MkAdBasePlugin;
import com.common.android.base.adunit.AdCloseType;
import com.common.android.base.application.BaseApplication;
import com.common.android.base.callback.SDKInitializeListener;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class MkIronSourcePlugin extends MkAdBasePlugin {
    private static final String TAG = "MkIronSourceAdapter";
    /**
     * Created once by loadBanner and reused by later loads. It is null before the first load and
     * after onDestroy, and getAdView then returns null.
     */
    private IronSourceBannerLayout mIronSourceBannerLayout;

    public MkIronSourcePlugin() {
        super();
    }

    private void initIronSourceFullScreenAdListeners() {
        // Banner units register nothing here; their listener is attached in loadBanner.
        if (!getAdUnitConfig().isFullScreenAd()) return;

        // Only one of the two listeners is set, chosen by whether this plugin's unit is a rewarded
        // ad.
        if (isRewardAd()) {
            //Rewarded Video Listener
            IronSource.setRewardedVideoListener(new RewardedVideoListener() {
                @Override
                public void onRewardedVideoAdOpened() {
                    // The flag is set to skipped on open, and only onRewardedVideoAdRewarded
                    // clears it, so the close event can tell whether a reward came first.
                    bSkippedRewardedVideo = true;
                    if (getMkAdPluginListener() != null) {
                        getMkAdPluginListener().onAdPluginOpened();
                    }
                }

                @Override
                public void onRewardedVideoAdStarted() {
                }

                @Override
                public void onRewardedVideoAdEnded() {
                }

                @Override
                public void onRewardedVideoAdClosed() {
                    if (getMkAdPluginListener() != null) {
                        // Example: opened sets the flag to true, rewarded sets it to false, and
                        // closed then reports COMPLETED. Opened followed directly by closed
                        // reports SKIPPED.
                        if (bSkippedRewardedVideo){
                            getMkAdPluginListener().onAdPluginClosed(AdCloseType.SKIPPED);
                        }else{
                            getMkAdPluginListener().onAdPluginClosed(AdCloseType.COMPLETED);
                        }
                    }
                }

                @Override
                public void onRewardedVideoAvailabilityChanged(boolean available) {
                    if (getMkAdPluginListener() != null) {
                        // A change to unavailable is not passed on, so losing a rewarded video
                        // raises no event.
                        if (available) {
                            getMkAdPluginListener().onAdPluginLoaded();
                        }
                    }
                }

                @Override
                public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
                    if (getMkAdPluginListener() != null) {
                        getMkAdPluginListener().onAdPluginOpenFailed(ironSourceError.getErrorMessage());
                    }
                }

                @Override
                public void onRewardedVideoAdClicked(Placement placement) {
                    if (getMkAdPluginListener() != null) {
                        getMkAdPluginListener().onAdPluginClicked();
                    }
                }

                // Only records the reward; the plugin listener learns of it through the close
                // type.
                @Override
                public void onRewardedVideoAdRewarded(Placement placement) {
                    bSkippedRewardedVideo = false;
                }
            });
        } else {
            //Interstitial Video Listener
            IronSource.setInterstitialListener(new InterstitialListener() {
                @Override
                public void onInterstitialAdReady() {
                    if (getMkAdPluginListener() != null) {
                        getMkAdPluginListener().onAdPluginLoaded();
                    }
                }

                @Override
                public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
                    if (getMkAdPluginListener() != null) {
                        getMkAdPluginListener().onAdPluginFailedToLoad(ironSourceError.getErrorMessage());
                    }
                }

                @Override
                public void onInterstitialAdOpened() {
                    if (getMkAdPluginListener() != null) {
                        getMkAdPluginListener().onAdPluginOpened();
                    }
                }

                @Override
                public void onInterstitialAdClosed() {
                    if (getMkAdPluginListener() != null) {
                        // Interstitials have no reward step, so every close is reported as
                        // COMPLETED.
                        getMkAdPluginListener().onAdPluginClosed(AdCloseType.COMPLETED);
                    }
                }

                @Override
                public void onInterstitialAdShowSucceeded() {

                }

                @Override
                public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
                    if (getMkAdPluginListener() != null) {
                        getMkAdPluginListener().onAdPluginOpenFailed(ironSourceError.getErrorMessage());
                    }
                }

                @Override
                public void onInterstitialAdClicked() {
                    if (getMkAdPluginListener() != null) {
                        getMkAdPluginListener().onAdPluginClicked();
                    }
                }
            });
        }
    }

    /**
     * When there is no main activity, nothing is started, and the listener passed in is not
     * invoked by this method.
     */
    protected void initSDK(SDKInitializeListener listener) {
        final Activity activity = CustomActivityManager.getInstance().getMainActivity();
        if (activity != null) {

            String appId = getAppId();

            if (TextUtils.isEmpty(appId)) {
                // An empty key throws instead of reporting failure through the listener.
                throw new RuntimeException("IronSource SDK need app key to initialize");
            }

            // The full-screen listeners are set before the initializer is asked to start the SDK,
            // and they are set again on every request.
            initIronSourceFullScreenAdListeners();

            MkIronSourceSDKInitializer.getInstance().init(activity, appId, listener);

        }
    }

    @Override
    public View getAdView() {
        return mIronSourceBannerLayout;
    }

    @Override
    public void requestBannerAd() {
        initSDK(processBannerRequestAfterSDKInitialized());
    }

    @Override
    public void requestFullScreenAd() {
        initSDK(processFullScreenAdRequestAfterSDKInitialized());
    }

    @Override
    protected void loadBanner() {
        BaseApplication.runOnUiThread(() -> {
            Activity activity = CustomActivityManager.getInstance().getMainActivity();

            if (activity != null && mIronSourceBannerLayout == null) {
                // Tablets, as AppUtils.isTablet decides, get a 728x90 banner and other devices get
                // 320x50. The size is fixed when the layout is first created.
                mIronSourceBannerLayout = IronSource.createBanner(activity, AppUtils.isTablet(activity) ? new ISBannerSize(728, 90) : new ISBannerSize(320, 50));
            }

            if (mIronSourceBannerLayout == null) {
                return;
            }

            // The layout is reused across loads, so its previous listener is removed before the
            // new one is set.
            mIronSourceBannerLayout.removeBannerListener();
            mIronSourceBannerLayout.setBannerListener(new BannerListener() {
                @Override
                public void onBannerAdLoaded() {
                    if (getMkAdPluginListener() != null) {
                        getMkAdPluginListener().onAdPluginLoaded();
                    }
                }

                @Override
                public void onBannerAdLoadFailed(IronSourceError ironSourceError) {
                    if (getMkAdPluginListener() != null) {
                        getMkAdPluginListener().onAdPluginFailedToLoad(ironSourceError.getErrorMessage());
                    }
                }

                @Override
                public void onBannerAdClicked() {
                    if (getMkAdPluginListener() != null) {
                        getMkAdPluginListener().onAdPluginClicked();
                    }
                }

                @Override
                public void onBannerAdScreenPresented() {
                }

                @Override
                public void onBannerAdScreenDismissed() {
                }

                @Override
                public void onBannerAdLeftApplication() {
                }
            });

            IronSource.loadBanner(mIronSourceBannerLayout);

            // onAdPluginBeforeToLoad fires only after IronSource.loadBanner has been called,
            // within the same UI-thread task.
            if (getMkAdPluginListener() != null) {
                getMkAdPluginListener().onAdPluginBeforeToLoad();
            }
        });
    }

    @Override
    protected void loadInterstitialOrReward() {
        // Rewarded videos are not requested here; their readiness arrives through
        // onRewardedVideoAvailabilityChanged.
        if (isRewardAd()){
            return;
        }

        // An interstitial that is already ready is not requested again.
        if (isAdLoaded()) return;

        BaseApplication.runOnUiThread(() -> IronSource.loadInterstitial());
    }

    @Override
    public boolean showInterstitialOrRewardAd(){
        // Returns true as soon as the show is posted to the UI thread, before the ad appears. A
        // later failure arrives through the show-failed callbacks.
        if (isRewardAd() && IronSource.isRewardedVideoAvailable()) {
            BaseApplication.runOnUiThread(() -> IronSource.showRewardedVideo());
            return true;
        }else if (!isRewardAd() && IronSource.isInterstitialReady()) {
            BaseApplication.runOnUiThread(() -> IronSource.showInterstitial());
            return true;
        }
        return false;
    }

    @Override
    public boolean isAdLoaded() {
        // Reads IronSource's state on each call rather than a cached flag, so the answer follows
        // changes made inside the SDK.
        if(isRewardAd()){
            return IronSource.isRewardedVideoAvailable();
        }

        return IronSource.isInterstitialReady();
    }

    @Override
    public void onDestroy() {
        if (mIronSourceBannerLayout != null) {
            // The field is cleared after destroying, so the next loadBanner creates a new layout
            // instead of reusing the destroyed one.
            IronSource.destroyBanner(mIronSourceBannerLayout);
            mIronSourceBannerLayout = null;
        }
    }

    @Override
    public String getSDKName() {
        return "IRONSOURCE-";
    }
}
