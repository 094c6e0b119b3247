/*
 * Interstitial ad facade that keeps one process-wide instance and passes each call to a
 * BaseInterstitial delegate taken from MkMultipleInterstitials in init. Preload and request
 * recovery run only after setInited(true). Show, showWithInfo and interruptRequests reach the
 * delegate at any time, and the two show methods report false when there is none. The static
 * onDestroy tears down the delegate and clears the instance, so getInstance then builds a fresh
 * one.
 */
package com.common.android.ads;

import android.app.Activity;
import android.content.Context;

import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.BaseInterstitial;
import com.common.android.ads.platform.multiple.MkMultipleInterstitials;

import java.util.HashMap;

public class InterstitialAds {
    protected static InterstitialAds instance;
    private Context context;

    protected InterstitialAds() {
        init();
    }

    /**
     * Given an Activity, the application context is kept so no activity is retained; the default
     * constructor leaves context null.
     */
    @Deprecated
    protected InterstitialAds(Context cxt) {
        if(cxt instanceof Activity) {
            context = cxt.getApplicationContext();
        } else {
            context = cxt;
        }
        init();
    }

    /**
     * False until setInited(true) is called; it gates only preload and recoveryRequests.
     */
    private boolean bInited = false;
    public boolean isInited() {
        return bInited;
    }

    public void setInited(boolean b) {
        bInited = b;
    }

    /**
     * Unsynchronized; cxt is used only when no instance exists yet and is ignored on later calls.
     */
    @Deprecated
    public static InterstitialAds getInstance(Context cxt) {
        if(instance == null) {
            instance = new InterstitialAds(cxt);
        }
        return instance;
    }

    /**
     * The outer null test skips the lock once an instance exists, and the test under the class
     * lock stops threads that passed it together from each creating one.
     */
    public static InterstitialAds getInstance() {
        if(instance == null) {
            synchronized (InterstitialAds.class) {
                if(instance == null) {
                    instance = new InterstitialAds();
                }
            }
        }
        return instance;
    }

    protected BaseInterstitial mInterstitial;

    protected void init() {
        mInterstitial = MkMultipleInterstitials.getInstance();
    }

    /**
     * Hands the info map to the delegate unchanged and returns its answer, or false when there is
     * no delegate.
     */
    public boolean showWithInfo(HashMap<String, String> info) {
        if(null != mInterstitial) {
            return mInterstitial.showWithInfo(info);
        }
        return false;
    }

    public void preload() {
        if (mInterstitial != null && isInited()) {
            mInterstitial.preload();
        }
    }

    /**
     * Reports the delegate's isLoad state.
     */
    @Deprecated
    protected boolean isPreloaded() {
        if(null != mInterstitial) {
            return mInterstitial.isLoad();
        }

        return false;
    }

    public boolean show() {
        if (null != mInterstitial) {
            return mInterstitial.show();
        }

        return false;
    }

    public void recoveryRequests() {
        if (mInterstitial != null && isInited()) {
            mInterstitial.recoveryRequests();
        }
    }

    public void interruptRequests(){
        if (null != mInterstitial) {
            mInterstitial.interruptRequests();
        }
    }

    @Deprecated
    protected void setAutoShow(boolean b) {
        if(null != mInterstitial) {
            mInterstitial.setAutoShow(b);
        }
    }

    @Deprecated
    protected boolean isAutoShow() {
        boolean rs = false;

        if(null != mInterstitial) {
            rs = mInterstitial.isAutoShow();
        }

        return rs;
    }

    public void setDebugMode(boolean b) {
        if(null != mInterstitial) {
            mInterstitial.setDebug(b);
        }
    }

    public void setAdsListener(AdsListener adsListener) {
        if(null != mInterstitial) {
            mInterstitial.setAdsListener(adsListener);
        }
    }

    /**
     * Calls the delegate's onDestroy before clearing the instance; this class registers no
     * lifecycle callbacks, so there is nothing to unregister.
     */
    public static void onDestroy() {
        if(null != instance) {
            if(null != instance.mInterstitial) {
                instance.mInterstitial.onDestroy();
            }
            instance = null;
        }
    }

    public void setAdsAnalyticsListener(AdsAnalyticsListener analyticsListener) {
        if(null != mInterstitial) {
            mInterstitial.setAdsAnalyticsListener(analyticsListener);
        }
    }
}
