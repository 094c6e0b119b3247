/*
 * Abstract base for full-screen ad types. It holds the ad id, the loaded, debug and auto-show
 * flags, and the listener references that subclasses call. Analytics events are passed on as
 * Category/Action/Label maps. A repeating reload schedule on the shared pool from
 * BaseInternalManager posts a message code to mReloadHandler. Subclasses supply loading, showing,
 * preloading and request interruption, and resetReloadTimer cancels any earlier schedule first so
 * only one runs at a time.
 */
package com.common.android.ads.platform;

import android.content.Context;
import android.os.Handler;

import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.listener.CrosspromoAdsListener;
import com.common.android.ads.listener.InterstitialAdsListener;
import com.common.android.ads.listener.NativeAdsListener;
import com.common.android.ads.listener.RewardedAdsListener;
import com.common.android.ads.platform.multiple.MkFullScreenAd;
import com.common.android.base.BaseInternalManager;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 全屏广告基类
 **/
public abstract class BaseInterstitial {
    protected boolean bLoading = false;
    protected boolean bWaittingLoaded = false;

    /**
     * Gets the message code on each reload tick; while this is null the ticks still run but
     * nothing is delivered.
     */
    protected Handler mReloadHandler = null;

    protected int mRefreshInterval = 60000;
    protected int mReloadInterval = 10 * 1000;
    /**
     * Both schedule handles are cleared by cancelReloadTimer, but resetReloadTimer only ever sets
     * mReloadFuture.
     */
    protected Timer mTimer = null;
    protected ScheduledFuture<?> mReloadFuture = null;

    protected int mLoadingCount = 0;


    protected AdsAnalyticsListener adsAnalyticsListener;

    protected NativeAdsListener nativeAdsListener;

    protected RewardedAdsListener rewardedAdsListener;

    protected InterstitialAdsListener interstitialAdsListener;

    protected AdsListener adsListener;

    protected CrosspromoAdsListener crosspromoAdsListener;

    protected String adId;

    protected Context context;
    protected boolean isAutoShow;
    protected boolean isLoaded;
    protected boolean isDebug;

    @Deprecated
    protected BaseInterstitial(Context context) {
        // Keeps the application context rather than the one passed in, so a passed Activity is not
        // held for the life of this object.
        this.context = context.getApplicationContext();

        isAutoShow = false;
        isLoaded = false;
        isDebug = false;
    }

    /**
     * Leaves context null, so a subclass that needs a context must set it itself.
     */
    protected BaseInterstitial() {
        isAutoShow = false;
        isLoaded = false;
        isDebug = false;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public boolean isLoad() {
        return isLoaded;
    }

    /**
     * Only flips the flag; no listener is told about the change.
     */
    public void setLoad(boolean load) {
        isLoaded = load;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    public abstract void initInterstitial();


    public AdsAnalyticsListener getAdsAnalyticsListener() {
        return adsAnalyticsListener;
    }

    public void setAdsAnalyticsListener(AdsAnalyticsListener adsAnalyticsListener) {
        this.adsAnalyticsListener = adsAnalyticsListener;
    }

    public InterstitialAdsListener getInterstitialAdsListener() {
        return interstitialAdsListener;
    }

    public void setInterstitialAdsListener(InterstitialAdsListener interstitialAdsListener) {
        this.interstitialAdsListener = interstitialAdsListener;
    }

    public CrosspromoAdsListener getCrosspromoAdsListener() {
        return crosspromoAdsListener;
    }

    public void setCrosspromoAdsListener(CrosspromoAdsListener crosspromoAdsListener) {
        this.crosspromoAdsListener = crosspromoAdsListener;
    }


    public RewardedAdsListener getRewardedAdsListener() {
        return rewardedAdsListener;
    }

    public void setRewardedAdsListener(RewardedAdsListener rewardedAdsListener) {
        this.rewardedAdsListener = rewardedAdsListener;
    }

    public NativeAdsListener getNativeAdsListener() {
        return nativeAdsListener;
    }

    public void setNativeAdsListener(NativeAdsListener nativeAdsListener) {
        this.nativeAdsListener = nativeAdsListener;
    }

    public AdsListener getAdsListener() {
        return adsListener;
    }

    public void setAdsListener(AdsListener adsListener) {
        this.adsListener = adsListener;

    }

    /**
     * Does nothing when no analytics listener is set; otherwise each call builds a new map, and
     * null arguments go in as null values.
     */
    protected void adsActionAnalystics(String Category, String Action, String Label) {
        if (adsAnalyticsListener != null) {
            HashMap<String, Object> mapEvent = new HashMap<>();
            mapEvent.put("Category", Category);
            mapEvent.put("Action", Action);
            mapEvent.put("Label", Label);
            adsAnalyticsListener.onAdsAnalytics(mapEvent);
        }
    }

    public abstract List<MkFullScreenAd> getAdItemList();

    public abstract void setAutoShow(boolean autoShow);

    public abstract boolean isAutoShow();

    public abstract boolean show();

    public abstract boolean showWithInfo(HashMap<String, String> infoMap);

    public abstract void preload();

    public abstract boolean isPreloaded();


    public abstract void onDestroy();

    public abstract void interruptRequests();

    public abstract void recoveryRequests();

    /**
     * Each handle is nulled after cancelling, so a second call does nothing; cancel(false) lets a
     * tick that is already running finish instead of interrupting it.
     */
    public void cancelReloadTimer() {
        if (mTimer != null) {
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
        }
        if (mReloadFuture != null) {
            mReloadFuture.cancel(false);
            mReloadFuture = null;
        }
    }

    /**
     * Synchronized so two concurrent resets cannot leave two futures running. The initial delay is
     * 0, so the first message goes out at once. For example, a period of 10000 sends what at 0 s,
     * 10 s, 20 s and so on until the schedule is cancelled. A period of zero or less makes
     * scheduleAtFixedRate throw IllegalArgumentException.
     */
    protected synchronized void resetReloadTimer(final int period, final int what) {
        this.cancelReloadTimer();
        ScheduledExecutorService executorService = BaseInternalManager.getInstance().getScheduledThreadPool();
        final Runnable timerTimeTask = new Runnable() {
            @Override
            public void run() {
                // The handler is read on every tick, so clearing it later stops delivery without
                // stopping the schedule.
                if (mReloadHandler != null) mReloadHandler.sendEmptyMessage(what);
            }
        };
        mReloadFuture = executorService.scheduleAtFixedRate(timerTimeTask, 0, period, TimeUnit.MILLISECONDS);
    }
}
