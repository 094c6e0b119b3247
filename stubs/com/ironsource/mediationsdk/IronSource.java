// Stand-in for the IronSource mediation SDK (not served by Maven Central): initializes and loads at once, shows by calling its listeners on the main thread.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSource {
    /** While true the user skips each rewarded video shown: it closes without onRewardedVideoAdRewarded. */
    public static volatile boolean userSkipsRewardedVideo = false;

    private static volatile boolean sInitialized, sInterstitialReady, sRewardedVideoAvailable;
    private static volatile InterstitialListener sInterstitialListener;
    private static volatile RewardedVideoListener sRewardedVideoListener;

    /** Forgets all state, as a new process would, for tests that run one after another in one JVM. */
    public static void reset() {
        sInitialized = sInterstitialReady = sRewardedVideoAvailable = userSkipsRewardedVideo = false;
        sInterstitialListener = null;
        sRewardedVideoListener = null;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * The app key is ignored and setup succeeds at once with no network call, whereas IronSource
     * can fail to initialize.
     */
    public static void init(Activity activity, String appKey) {
        sInitialized = true;
        post(IronSource::rewardedVideoLoaded); // rewarded videos load by themselves once initialized
    }

    private static void rewardedVideoLoaded() {
        sRewardedVideoAvailable = true;
        if (sRewardedVideoListener != null) sRewardedVideoListener.onRewardedVideoAvailabilityChanged(true);
    }

    // A listener set after an ad became ready hears of it, as one set before did.
    public static void setInterstitialListener(InterstitialListener listener) {
        sInterstitialListener = listener;
        if (sInterstitialReady && listener != null) post(listener::onInterstitialAdReady);
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        sRewardedVideoListener = listener;
        if (sRewardedVideoAvailable && listener != null) post(() -> listener.onRewardedVideoAvailabilityChanged(true));
    }

    /**
     * Once initialized, an interstitial is always ready here, unlike IronSource, which can report
     * a failed load when no ad is available.
     */
    public static void loadInterstitial() {
        boolean initialized = sInitialized;
        post(() -> {
            if (initialized) sInterstitialReady = true;
            InterstitialListener l = sInterstitialListener;
            if (l == null) return;
            if (initialized) l.onInterstitialAdReady();
            else l.onInterstitialAdLoadFailed(new IronSourceError("Interstitial load failed: IronSource is not initialized"));
        });
    }

    public static boolean isInterstitialReady() {
        return sInterstitialReady;
    }

    public static void showInterstitial() {
        boolean ready = sInterstitialReady;
        sInterstitialReady = false;
        post(() -> {
            InterstitialListener l = sInterstitialListener;
            if (l == null) return;
            if (!ready) {
                l.onInterstitialAdShowFailed(new IronSourceError("No interstitial ready to show"));
                return;
            }
            l.onInterstitialAdOpened();
            l.onInterstitialAdShowSucceeded();
            l.onInterstitialAdClosed();
        });
    }

    public static boolean isRewardedVideoAvailable() {
        return sRewardedVideoAvailable;
    }

    public static void showRewardedVideo() {
        boolean available = sRewardedVideoAvailable, skipped = userSkipsRewardedVideo;
        sRewardedVideoAvailable = false;
        post(() -> {
            RewardedVideoListener l = sRewardedVideoListener;
            if (!available) {
                if (l != null) l.onRewardedVideoAdShowFailed(new IronSourceError("No rewarded video available to show"));
                return;
            }
            if (l != null) {
                l.onRewardedVideoAdOpened();
                l.onRewardedVideoAdStarted();
                l.onRewardedVideoAdEnded();
                if (!skipped) l.onRewardedVideoAdRewarded(new Placement());
                l.onRewardedVideoAdClosed();
                l.onRewardedVideoAvailabilityChanged(false);
            }
            post(IronSource::rewardedVideoLoaded); // the next video loads by itself
        });
    }

    /**
     * The size is ignored, whereas IronSource uses it for the banner's dimensions.
     */
    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity);
    }

    public static void loadBanner(IronSourceBannerLayout banner) {
        boolean initialized = sInitialized;
        post(() -> {
            BannerListener l = banner.getBannerListener();
            if (l == null) return;
            if (initialized) l.onBannerAdLoaded();
            else l.onBannerAdLoadFailed(new IronSourceError("Banner load failed: IronSource is not initialized"));
        });
    }

    // A destroyed banner answers no more loads.
    public static void destroyBanner(IronSourceBannerLayout banner) {
        banner.removeBannerListener();
    }

    /** No advertising id service here: there is none to give. */
    public static String getAdvertiserId(Context context) {
        return null;
    }

    /**
     * Empty: the user id is dropped, whereas IronSource keeps it to identify the user, for
     * instance in server-to-server reward callbacks.
     */
    public static void setUserId(String userId) {
    }

    public static void shouldTrackNetworkState(Context context, boolean track) {
    }

    public static void setMetaData(String key, String value) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }
}
