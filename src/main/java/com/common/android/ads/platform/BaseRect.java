/*
 * Abstract base for a rectangle ad slot: it holds the ad id, listeners, display flags and layout
 * params, while subclasses do the loading, showing, removal and recycling. A single-use Timer
 * posts message 60001 to mReloadHandler after a given delay, and each reset replaces the pending
 * one. The onActivity* methods match the Application.ActivityLifecycleCallbacks signatures but are
 * called by outside code. Of these, only resume and pause do any work: they go to the
 * RectViewLifecycleCallback, and only for activities that AppUtils reports as registered for rect
 * ads.
 */
package com.common.android.ads.platform;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.listener.BannerAdsListener;
import com.common.android.ads.listener.NativeAdsListener;
import com.common.android.ads.listener.RectAdsListener;
import com.common.android.utils.AppUtils;
import com.common.android.utils.TLog;
import com.didiglobal.booster.instrument.ShadowTimer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 矩形广告基类
 */
public abstract class BaseRect {

    private static final String TAG = "BaseRect";

    public static final String TABLET_RECT_KEY = "Pad Rect";
    public static final String PHONE_RECT_KEY = "Phone Rect";

    private static Map<Activity, ViewGroup> adViewContainerMap = new HashMap<>();

    protected Context context;
    protected boolean isAutoShow;

    /**
     * Several listener types sit side by side; this class only stores them, and subclasses decide
     * which of them get events.
     */
    protected RectAdsListener		        rectAdsListener;
    protected BannerAdsListener             bannerAdsListener;
    protected NativeAdsListener             nativeAdsListener;
    protected AdsAnalyticsListener          adsAnalyticsListener;
    protected AdsListener                   adsListener;
    protected RectViewLifecycleCallback     mRectViewLifecycleCallback;
    protected String adId;
    /**
     * Load state flags kept by subclasses; isLoad() only reports isLoad, and loadingCounter starts
     * at zero.
     */
    protected boolean isLoad;
    protected boolean bNeedShow = false;
    protected int loadingCounter = 0;
    protected  FrameLayout.LayoutParams adViewLayoutParams;
    protected boolean bVisible;


    /**
     * Receives the reload message from the timer; while it stays null a timer firing only logs and
     * nothing reloads.
     */
    protected Handler mReloadHandler = null;


    protected int mRefreshInterval = 60000;
    protected int mReloadInterval = 5 * 1000;
    /**
     * Null whenever no reload is pending; each resetReloadTimer call replaces it with a fresh
     * timer.
     */
    protected Timer mTimer = null;

    protected boolean isDebug;

    /**
     * Stores the context; the no-arg constructor leaves context null for the subclass to fill in.
     */
    @Deprecated
    public   BaseRect(Context context) {
        this.context = context;
        isDebug = false;
    }

    public  BaseRect() {
        isDebug = false;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public boolean isLoad() {
        return isLoad;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    public boolean isAutoShow() {
        return isAutoShow;
    }

    public void setAutoShow(boolean autoShow) {
        isAutoShow = autoShow;
    }

    public AdsAnalyticsListener getAdsAnalyticsListener() {
        return adsAnalyticsListener;
    }

    public void setAdsAnalyticsListener(AdsAnalyticsListener adsAnalyticsListener) {
        this.adsAnalyticsListener = adsAnalyticsListener;
    }

    public AdsListener getAdsListener() {
        return adsListener;
    }

    public void setAdsListener(AdsListener adsListener) {
        this.adsListener = adsListener;

    }

    public void setRectViewLifecycleCallback(RectViewLifecycleCallback callback) {
        this.mRectViewLifecycleCallback = callback;
    }

    /**
     * Empty hook, so analytics calls from subclasses do nothing unless a subclass overrides it.
     */
    protected void adsActionAnalystics(String Category, String Action, String Label) {
    }

    public abstract void setLayout(FrameLayout.LayoutParams layout);

    public abstract void preload();


    public abstract void destory();

    /**
     * View Instance object  to addView
     * @return View after new Instance
     */
    public abstract View getAdView();


    public abstract void showAdIn( int id, int height , ViewGroup parent);


    public abstract void remove();


    public abstract void interruptRequests();

    public abstract void recoveryRequests();

    /**
     * Receives the resume and pause events passed on by onActivityResumed and onActivityPaused;
     * onRectViewDestory is never called from this class.
     */
    public interface RectViewLifecycleCallback {
        public void onRectViewResume(Activity act);
        public void onRectViewPause(Activity act);
        public void onRectViewDestory(Activity act);
    }

    protected abstract void initBanner();

    /**
     * Can be called with no timer present. A cancelled Timer can't take new tasks, so the field is
     * nulled and resetReloadTimer builds a new one.
     */
    public void cancelReloadTimer() {
        if (mTimer != null) {
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Synchronized so that two resets don't each leave a timer running; cancelling first keeps at
     * most one reload pending from this method.
     */
    protected synchronized void resetReloadTimer(int period) {
        this.cancelReloadTimer();
        mTimer = new ShadowTimer("\u200bcom.common.android.ads.platform.BaseRect");
        TLog.d(TAG, "Create a new timer for Rect Ad reloading......<--->");
        // schedule(task, delay) runs once, so period is a delay in milliseconds, not a repeat
        // rate: with 5000 one message goes out 5 s later, and repeating needs another reset.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // run() executes on the timer thread, so the work goes to the handler, which runs
                // it on its own looper thread.
                if (mReloadHandler != null)
                    mReloadHandler.sendEmptyMessage(60001);
                TLog.d(TAG, "Send a msg for Rect Ad reloading......<--->");
            }
        }, period);
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        TLog.d(TAG, this + " ==>onActivityCreated->" + activity);
    }

    public void onActivityStarted(Activity activity) {
    }

    /**
     * Activities not registered for rect ads are ignored, so the callback only hears about screens
     * that host a rect.
     */
    public void onActivityResumed(Activity activity) {
        if (!AppUtils.isContextRegisteredForRect(activity))
            return;
        TLog.d(TAG,  this + " ==>onActivityResumed->" + activity);
        if (mRectViewLifecycleCallback != null) {
            mRectViewLifecycleCallback.onRectViewResume(activity);
        }
    }

    /**
     * Mirrors onActivityResumed with the same registration filter, so resume and pause reach the
     * callback in matching pairs.
     */
    public void onActivityPaused(Activity activity) {
        if (!AppUtils.isContextRegisteredForRect(activity))
            return;
        TLog.d(TAG,  this + " ==>onActivityPaused->" + activity);
        if (mRectViewLifecycleCallback != null) {
            mRectViewLifecycleCallback.onRectViewPause(activity);
        }
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onActivityDestroyed(Activity activity) {
    }

    public abstract void handleRecycle(RecyclerView.ViewHolder holder);

    /**
     * @param numberToLoad   the number of nativeAd to load.
     * @return  the list of NativeAd's nativeView
     */
    public abstract List<View> getAdViews(int numberToLoad);

}
