/*
 * Abstract base for banner ads: it holds the ad id, listeners, layout params and state flags,
 * while subclasses supply the view, loading, showing and removal. Reloads work in two steps:
 * resetReloadTimer cancels any pending reload, then schedules a one-shot task on the shared pool
 * from BaseInternalManager that posts message 60001 to mReloadHandler, which the subclass must set
 * and handle. Activity lifecycle calls are passed to the BannerViewLifecycleCallback only for
 * activities that AppUtils reports as registered for banners. reset re-attaches the banner view to
 * the current activity's content root.
 */
package com.common.android.ads.platform;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.view.MkAdContainer;
import com.common.android.base.BaseInternalManager;
import com.common.android.utils.AppUtils;
import com.common.android.utils.TLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class BaseBanner {
    private static final String TAG = "BaseBanner";
    /**
     * Receives resume, pause and destroy notifications for the banner view; in the shown code only
     * resume and pause are forwarded, from onActivityResumed and onActivityPaused.
     */
    public static interface BannerViewLifecycleCallback{
        void onBannerViewResume(Activity activity);
        void onBannerViewPause(Activity activity);
        void onBannerViewDestory(Activity activity);
    }
    protected BaseBanner.BannerViewLifecycleCallback mBannerViewLifecycleCallback;

    protected RelativeLayout adViewPanel;
    private static Map<Activity, ViewGroup> adViewContainerMap = new HashMap<>();
    protected ViewGroup adViewContainer;
    protected FrameLayout.LayoutParams adViewLayoutParams;

    protected boolean isAutoShow;
    protected boolean isLoad;
    protected boolean isDebug;
    protected boolean isActive;
    protected boolean bVisible;
    protected boolean bNeedShow = false;
    protected Context context;

    protected AdsAnalyticsListener adsAnalyticsListener;
    protected AdsListener adsListener;
    protected VisibilityChangedListener adsViewVisibilityChangedListener;
    protected String adId;

    protected int loadingCounter = 0;

    protected Handler mReloadHandler = null;
    //重复发送请求间隔
    protected int mRefreshInterval = 60000;
    /**
     * Default delay value available to subclasses; resetReloadTimer takes its delay in
     * milliseconds.
     */
    protected int mReloadInterval = 5000;
    /**
     * Cleared by cancelReloadTimer alongside mReloadFuture, so a subclass may use either mechanism
     * and still have it stopped.
     */
    protected Timer mTimer = null;
    protected ScheduledFuture<?> mReloadFuture = null;


    public BaseBanner() {
        isDebug = false;
    }

    @Deprecated
    public BaseBanner(Context context) {
        // An Activity is replaced by its application context, so this field never holds the
        // Activity itself.
        if (context instanceof Activity){
            this.context = context.getApplicationContext();
        }else {
            this.context = context;
        }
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

    public void setDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }

    public boolean isAutoShow() {
        return this.isAutoShow;
    }

    public void setAutoShow(boolean isAutoShow) {
        this.isAutoShow = isAutoShow;
    }

    public abstract void interruptRequests();
    public abstract void recoveryRequests();

    public AdsAnalyticsListener getAdsAnalyticsListener() {
        return adsAnalyticsListener;
    }

    public void setAdsAnalyticsListener(AdsAnalyticsListener adsAnalyticsListener) {
        this.adsAnalyticsListener = adsAnalyticsListener;
    }

    public FrameLayout.LayoutParams getAdViewLayoutParams(){
        return  adViewLayoutParams;
    }



    public AdsListener getAdsListener() {
        return adsListener;
    }

    public void setAdsListener(AdsListener adsListener) {
        this.adsListener = adsListener;
    }

    public VisibilityChangedListener getAdsViewVisibilityChangedListener() {
        return adsViewVisibilityChangedListener;
    }

    public void setAdsViewVisibilityChangedListener(VisibilityChangedListener adsViewVisibilityChangedListener) {
        this.adsViewVisibilityChangedListener = adsViewVisibilityChangedListener;
    }


    public void setBannerViewLifecycleCallback(BannerViewLifecycleCallback callback){
        this.mBannerViewLifecycleCallback = callback;
    }

    /**
     * Does nothing here; subclasses override it to change visibility.
     */
    public void setVisible(boolean isVisible) {

    }

    public abstract View getAdView();

    public abstract boolean isShowing();

    protected abstract void initBanner();

    /**
     * Returns 0 when there is no view, and also before the view has been measured in a layout
     * pass.
     */
    public int getAdViewWidth() {
        int nWidth = 0;
        if(getAdView() != null)
            nWidth = getAdView().getMeasuredWidth();
        TLog.d(TAG, "Banner width = " + nWidth);
        return nWidth;
    }

    public int getAdViewHeight() {
        int nHeight = 0;
        if(getAdView() != null)
            nHeight = getAdView().getMeasuredHeight();
        TLog.d(TAG, "Banner width = " + nHeight);
        return nHeight;
    }

    public abstract void setLayout(FrameLayout.LayoutParams layoutParams);

    protected void adsActionAnalystics(String unitId, String adsType, String action) {

    }

    // 将广告view重新挂到当前Activity的content上
    protected void reset(Activity activity){
        // The view is added only if it exists, the activity has a content root, the view is not
        // already its child, it is an MkAdContainer not marked removed, and it is VISIBLE.
        // adViewContainer is updated even when no view is added. If the view is still attached to
        // another parent, Android's addView throws IllegalStateException, so it must be detached
        // from the previous activity first.
        View adView = getAdView();
        adViewContainer = (ViewGroup)activity.findViewById(android.R.id.content);
        if (null != adView
            && null != adViewContainer
            && adViewContainer.indexOfChild(adView) < 0
            && adView instanceof MkAdContainer
            && !((MkAdContainer)adView).isRemoved()
            && View.VISIBLE == adView.getVisibility()){

            TLog.d(TAG, "adViewContainer ->" + adViewContainer + "\n[Add view] <-> adview ="+ adView);
            adViewContainer.addView(adView);
        }
    }

    public void cancelReloadTimer(){
        if (mTimer != null){
            // purge drops cancelled tasks from the Timer queue before cancel stops it; the field
            // is then nulled so a later call does nothing.
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
        }
        if (mReloadFuture != null){
            // cancel(false) stops a reload that has not started yet but lets one that is already
            // running finish its send.
            mReloadFuture.cancel(false);
            mReloadFuture = null;
        }
    }

    /**
     * Synchronized so concurrent resets on one banner cannot each schedule a task; cancelling
     * first keeps at most one pending reload from this method.
     */
    protected synchronized void resetReloadTimer(int delay){
        cancelReloadTimer();
        mReloadFuture = BaseInternalManager.getInstance().getScheduledThreadPool().schedule(new Runnable() {
            @Override
            public void run() {
                // If no handler is set, the reload message is silently dropped, though the log
                // line is still written.
                if(null != mReloadHandler){
                    // The subclass handler must recognise this what value, since it is the only
                    // signal this class sends.
                    mReloadHandler.sendEmptyMessage(60001);
                }
                TLog.d(TAG, "Send a msg for banner reloading......<--->");
            }
        }, delay, TimeUnit.MILLISECONDS);

    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if(!AppUtils.isContextRegisteredForBanner(activity))
            return;
        TLog.d(TAG, this + " ==>onActivityCreated->" + activity);
    }

    public void onActivityStarted(Activity activity) {

    }

    public void onActivityResumed(Activity activity) {
        if(!AppUtils.isContextRegisteredForBanner(activity))
            return;

        TLog.d(TAG, this + " ==>onActivityResumed->" + activity);
        if(null != mBannerViewLifecycleCallback)
            mBannerViewLifecycleCallback.onBannerViewResume(activity);
    }

    /**
     * Logs before the registration check, unlike onActivityResumed, so pauses of unregistered
     * activities are still logged but not forwarded.
     */
    public void onActivityPaused(Activity activity) {
        TLog.d(TAG, this + " ==>onActivityPaused->" + activity);
        if(!AppUtils.isContextRegisteredForBanner(activity))
            return;
        if(null != mBannerViewLifecycleCallback)
            mBannerViewLifecycleCallback.onBannerViewPause(activity);
    }

    public void onActivityStopped(Activity activity) {

    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    public void onActivityDestroyed(Activity activity) {

    }

    public int getRefreshInterval() {
        return mRefreshInterval;
    }

    public void setRefreshInterval(int mRefreshInterval) {
        this.mRefreshInterval = mRefreshInterval;
    }

    public abstract void remove();
    public abstract void destory();
    public abstract void preload();
    public abstract void show();

    /**
     * Callback for visibility changes of the ad view, set through
     * setAdsViewVisibilityChangedListener.
     */
    public interface VisibilityChangedListener{
        //可见性变更回调[VISIBLE;INVISIBLE;GONE]
        void onVisibilityChanged(int visibility);
    }
}
