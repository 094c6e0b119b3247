/*
 * Holds ad settings shared by the ad managers and runs the periodic retry of full-screen ads.
 * getRemoteConfig parses the ad unit lists saved under REMOTE_CONFIG_KEY, and the banner and
 * rewarded managers use those lists in place of the manifest meta-data. startQueueTimer keeps one
 * repeating task per ad type on BaseInternalManager's scheduled pool. Each tick moves to the UI
 * thread and requests again every ad of that type that is unloaded or expired.
 */
package com.common.android.ads;

import android.text.TextUtils;

import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.platform.BaseInterstitial;
import com.common.android.ads.platform.multiple.MkFullScreenAd;
import com.common.android.ads.platform.multiple.MkMultipleInterstitials;
import com.common.android.ads.platform.multiple.MkMultipleRewards;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.common.android.utils.AppUtils;
import com.common.android.utils.TLog;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AdsManager {
    private static final String TAG = "AdsManager";
    /**
     * Local value (BaseInternalManager.saveLocalValueToFile) holding the AdsRemoteConfig JSON.
     */
    public static final String REMOTE_CONFIG_KEY = "ads_remote_config";
    /**
     * Serves as both the first delay and the period of each queue timer: 15 * 1000 = 15000 ms.
     */
    private static final long QUEUE_INTERVAL_MS = 15 * 1000;
    private static AdsManager instance;

    /**
     * Keyed by ad type code, so starting a timer again for a type replaces the one before it.
     */
    private final ConcurrentHashMap<Integer, ScheduledFuture<?>> mQueueTimers = new ConcurrentHashMap<>();

    public static AdsManager getInstance() {
        if (instance == null) {
            synchronized (AdsManager.class) {
                if (instance == null) {
                    instance = new AdsManager();
                }
            }
        }
        return instance;
    }

    /**
     * @return the ad unit lists saved under REMOTE_CONFIG_KEY, or null when none were saved
     */
    public AdsRemoteConfig getRemoteConfig() {
        String json = BaseInternalManager.getLocalValueFromFile(REMOTE_CONFIG_KEY);
        // A missing or empty value gives null, and callers then keep the manifest lists.
        return TextUtils.isEmpty(json) ? null : AppUtils.fromJson(json, AdsRemoteConfig.class);
    }

    /**
     * Every QUEUE_INTERVAL_MS, requests again the ads of adType that are not loaded, with reason "queue_N".
     */
    public void startQueueTimer(final int adType) {
        // Cancels any earlier timer for this type first; the false argument lets a tick that is
        // already running finish.
        ScheduledFuture<?> old = mQueueTimers.remove(adType);
        if (old != null) {
            old.cancel(false);
        }
        // A one-element array, because the lambda can only capture effectively final locals; the
        // first tick gives AD_LOG_FROM_QUEUE + 1, the second gives + 2.
        final int[] turn = {0};
        mQueueTimers.put(adType, BaseInternalManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(() -> {
            final String reason = AdsMsg.AD_LOG_FROM_QUEUE + (++turn[0]);
            BaseApplication.runOnUiThread(() -> {
                // Only the rewarded code selects MkMultipleRewards; every other code, banners
                // included, goes to MkMultipleInterstitials.
                BaseInterstitial fullScreenAds = adType == AdType.AdTypeRewardedAds
                        ? MkMultipleRewards.getInstance() : MkMultipleInterstitials.getInstance();
                List<MkFullScreenAd> ads = fullScreenAds.getAdItemList();
                if (ads == null) {
                    return;
                }
                for (MkFullScreenAd ad : ads) {
                    // An ad that is loaded but expired is requested again as well.
                    if (!ad.isLoaded() || ad.isAdExpired()) {
                        TLog.d(TAG, "queue timer: request " + ad.getAdID() + ", " + reason);
                        ad.preload(reason);
                    }
                }
            });
        }, QUEUE_INTERVAL_MS, QUEUE_INTERVAL_MS, TimeUnit.MILLISECONDS));
    }
}
