/*
 * Rewarded ad facade that keeps one process-wide instance and sends its calls to a
 * BaseInterstitial-typed delegate from MkMultipleRewards, fetched in the public init. Preload and
 * recovery wait for setInited(true), while show and showWithInfo return the delegate's result or
 * false when there is none. The static onDestroy calls the delegate's onDestroy and clears
 * _instance, so the next getInstance starts afresh.
 */
package com.common.android.ads;

import android.app.Activity;
import android.content.Context;

import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.BaseInterstitial;
import com.common.android.ads.platform.multiple.MkMultipleRewards;

import java.util.HashMap;

public class RewardedAds {
    /**
     * Singleton slot, set by either getInstance overload and cleared by onDestroy.
     */
    protected static RewardedAds _instance;
    protected Context context;


    protected RewardedAds() {
        init();
    }

    /**
     * Given an Activity, the application context is stored instead, so the instance keeps no
     * activity reference.
     */
    @Deprecated
    protected RewardedAds(Context cxt) {
        if(cxt instanceof Activity) {
            this.context = cxt.getApplicationContext();
        } else {
            this.context = cxt;
        }
        init();
    }

    private boolean bInited = false;
    public boolean isInited() {
        return bInited;
    }

    public void setInited(boolean b) {
        bInited = b;
    }

    @Deprecated
    public static RewardedAds getInstance(Context cxt) {
        if(_instance == null) {
            _instance = new RewardedAds(cxt);
        }
        return _instance;
    }

    /**
     * Double-checked creation under the class lock, so threads racing past the first null test
     * still construct only one instance.
     */
    public static RewardedAds getInstance() {
        if(_instance == null) {
            synchronized (RewardedAds.class) {
                if(_instance == null) {
                    _instance = new RewardedAds();
                }
            }
        }
        return _instance;
    }

    private BaseInterstitial mRewarded;

    /**
     * Public, so calling it again replaces mRewarded with whatever MkMultipleRewards.getInstance
     * returns at that moment.
     */
    public void init() {
        mRewarded = MkMultipleRewards.getInstance();
    }

    public void setAdsListener(AdsListener adsListener) {
        if(null != mRewarded) {
            mRewarded.setAdsListener(adsListener);
        }
    }

    /**
     * Like preload, does nothing until setInited(true); interruptRequests below has no such gate.
     */
    public void recoveryRequests() {
        if (mRewarded != null && isInited()) {
            mRewarded.recoveryRequests();
        }
    }

    public void interruptRequests() {
        if (null != mRewarded) {
            mRewarded.interruptRequests();
        }
    }

    public void preload() {
        if (mRewarded != null && isInited()) {
            mRewarded.preload();
        }
    }

    /**
     * Asks the delegate's isPreloaded, whereas the interstitial facade's equivalent check uses
     * isLoad.
     */
    public boolean isPreloaded() {
        if(null != mRewarded) {
            return mRewarded.isPreloaded();
        }

        return false;
    }

    /**
     * Sets the delegate's load flag directly through setLoad.
     */
    @Deprecated
    protected void setPreloadState(boolean b) {
        if(null != mRewarded) {
            mRewarded.setLoad(b);
        }
    }

    public boolean show() {
        if(null != mRewarded) {
            return mRewarded.show();
        }

        return false;
    }

    public boolean showWithInfo(HashMap<String, String> info) {
        if(null != mRewarded) {
            return mRewarded.showWithInfo(info);
        }

        return false;
    }

    @Deprecated
    protected void setAutoShow(boolean b) {
        if(null != mRewarded) {
            mRewarded.setAutoShow(b);
        }
    }

    @Deprecated
    protected boolean isAutoShow() {
        boolean rs = false;

        if(null != mRewarded) {
            rs = mRewarded.isAutoShow();
        }

        return rs;
    }

    public void setDebugMode(boolean b) {
        if(null != mRewarded) {
            mRewarded.setDebug(b);
        }
    }

    /**
     * Teardown is only the delegate's onDestroy followed by clearing the slot, since this class
     * registers no lifecycle callbacks.
     */
    public static void onDestroy() {
        if(null != _instance) {
            if(null != _instance.mRewarded) {
                _instance.mRewarded.onDestroy();
            }
            _instance = null;
        }
    }

    public void setAdsAnalyticsListener(AdsAnalyticsListener analyticsListener) {
        if(null != mRewarded) {
            mRewarded.setAdsAnalyticsListener(analyticsListener);
        }
    }
}
