/*
 * Keeps an ordered list of interstitial ad units, built once from a comma-separated ID string, and
 * shows the first unit that is loaded and not expired. preload() sorts units by vendor (DFP first,
 * then DFP custom promo, then the rest) and posts one load message per unit, one second apart, to
 * a main-thread handler. When the handled-message count equals the number of units, the
 * interstitial queue timer starts. Callbacks from each unit keep the shared
 * BaseApplication.isFullScreenAdShowing flag up to date and start new loads after a close or a
 * failed open. Activity lifecycle callbacks pause every unit when the app goes to the background
 * and resume them when it returns.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsManager;
import com.common.android.ads.AdsRemoteConfig;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.platform.BaseInterstitial;
import com.common.android.base.application.BaseApplication;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CheckDoubleClickOrCall;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MkSDK;
import com.common.android.utils.TLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
    Introduction: Management for all Interstitials
  */
public class MkMultipleInterstitials extends BaseInterstitial implements MkInnerInterstitialListener, Application.ActivityLifecycleCallbacks {
    /**
     * Message code for the staggered preloads; the handler acts only on messages with this code
     * whose obj is a MkFullScreenAd.
     */
    private static final int MSG_INTERSTITIAL_LOAD = 60101;
    private static MkMultipleInterstitials instance = null;
    private static String TAG = "InterstitialLog";
    /**
     * Gets one entry each time an ad is added to mInterstitialAds, so it holds exactly the IDs
     * already built and is used to reject duplicates.
     */
    private List<AdUnitEntry> mAdUnitIDs = new ArrayList<AdUnitEntry>();
    private List<MkFullScreenAd> mInterstitialAds = new ArrayList<MkFullScreenAd>();
    private boolean bInited = false;
    /**
     * Counts load messages handled since this instance was created and is never reset, so after
     * the first full round later preload rounds push it past the list size and the queue timer is
     * not started again.
     */
    private int mInitPreloadFinishedCounter = 0;

    /**
     * Registers for activity lifecycle callbacks only when MkSDK has an application; without it,
     * pause and resume never reach the ads.
     */
    private MkMultipleInterstitials(Context context) {
        super(context);
        if(MkSDK.getInstance().getApplication() != null)
        {
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
        }
    }// end of Constructor


    private MkMultipleInterstitials() {
        if(MkSDK.getInstance().getApplication() != null)
        {
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    /**
     * Creates the instance without locking; it shares the same static field as getInstance().
     */
    @Deprecated
    public static MkMultipleInterstitials getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new MkMultipleInterstitials(context);
        }

        return instance;
    }

    /**
     * Checks again inside the class lock so that two threads arriving together do not both build
     * an instance.
     */
    public static MkMultipleInterstitials getInstance()
    {
        if(instance == null)
        {
            synchronized(MkMultipleInterstitials.class)
            {
                if(instance == null)
                {
                    instance = new MkMultipleInterstitials();
                }
            } // end of synchronized //
        } // end of instance ==null

        return instance;
    } // end of getInstance //

    /**
     * Also passes the listener to ads that are already built; ads built later get adsListener from
     * the builder in initIds.
     */
    @Override
    public void setAdsListener(AdsListener adListener) {
        super.setAdsListener(adListener);
        if (isInterstitialArrayAviable()) {
            for (MkFullScreenAd mkFullScreenAd : mInterstitialAds) {
                mkFullScreenAd.setAdsListener(adListener);
            }
        }
    }//setAdsListener

    /**
     * Returns the list position of the first loaded, unexpired ad, or 0 when there is none, so 0
     * is returned both for a ready first ad and for no ready ad; for [unloaded, loaded, loaded] it
     * returns 1.
     */
    private int getPriorityIndex() {
        int index = 0;
        if (isInterstitialArrayAviable()) {
            for (int i = 0; i < mInterstitialAds.size(); i++) {
                MkFullScreenAd item = mInterstitialAds.get(i);
                if (item.isLoaded() && !item.isAdExpired()) {
                    index = i;
                    break;
                }//end of isLoaded()
            }
        }
        return index;
    }

    /**
     * In test-ads mode it returns before reading any IDs, so both lists stay empty and the other
     * methods see no ads.
     */
    private void initIds() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        String[] adUnitIds = null;
        if (AppUtils.isTestAds(context)) {
            return;
        } else {
            // The metadata key depends on form factor; the value read under it is used only when
            // there is no remote config.
            String str = AppUtils.isTablet(context) ? "Pad Interstitial" : "Phone Interstitial";
            AdsRemoteConfig remoteConfig = AdsManager.getInstance().getRemoteConfig();
            str = AppUtils.getStringMetaData(context, str);
            // A remote config, when present, replaces the metadata value completely, even when its
            // own value is null.
            if (remoteConfig != null) {
                str = AppUtils.isTablet(context) ? remoteConfig.getPadInterstitialIds() : remoteConfig.getPhoneInterstitialIds();
            }//end of remoteConfig != null
            if (str != null) {
                adUnitIds = str.split(",");
            }
        }
        if (adUnitIds != null) {
            for (int i = 0; i < adUnitIds.length; i++) {
                String adUnitId = adUnitIds[i].trim();
                TLog.d(TAG, "Initiate: Ad unit[" + i + "] = " + adUnitId);
                // Blank and repeated IDs are skipped, so "a, b,,a" builds two ads.
                if (!TextUtils.isEmpty(adUnitId) && mAdUnitIDs != null && !isAdUnitContained(adUnitId)) {
                    AdUnitEntry item = AdUnitEntry.createAdUnitEntry(adUnitId);
                    mAdUnitIDs.add(item);
                    // Each ad gets the shared list as its container and this object as its inner
                    // listener; its index is first set to the position in the raw split array.
                    MkFullScreenAd adItem = new MkFullScreenAd.Builder(context).setAdListener(adsListener)
                            .setMkCustomInterstitialListener(this)
                            .setAdVendor(item.getVendor())
                            .setAdID(item.getAdUnitId())
                            .setIndex(i)
                            .setAdPrefix(item.getPrefix())
                            .setExtra(item.getExtra())
                            .setContainer(mInterstitialAds)
                            .setAdType(AdType.AdTypeInterstitialAds)
                            .build();
                    mInterstitialAds.add(adItem);
                }
            }//end for
            //==re-index the ads when some ad unit ids were skipped
            if (mInterstitialAds.size() != adUnitIds.length) {
                for (int i = 0; i < mInterstitialAds.size(); i++) {
                    MkFullScreenAd ad = mInterstitialAds.get(i);
                    if (ad != null) {
                        ad.setIndex(i);
                    }
                }
            }//end of array size != adUnitIds.length
        }//end of adUnitIds != null
    }

    private boolean isAdUnitContained(String newValue) {
        if (TextUtils.isEmpty(newValue)) {
            return true;
        }
        if (mAdUnitIDs != null) {
            int size = mAdUnitIDs.size();
            for (int i = 0; i < size; i++) {
                AdUnitEntry entry = mAdUnitIDs.get(i);
                if (entry != null && newValue.equals(entry.getAdUnitId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the IDs only once, guarded by bInited, and creates the reload handler only once, so
     * repeated calls are harmless.
     */
    @Override
    public void initInterstitial() {
        if (!bInited) {
            initIds();
            bInited = true;
        }

        if (mReloadHandler == null) {
            // Runs on the main looper, so the preloads and the counter are handled on the main
            // thread.
            mReloadHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == MSG_INTERSTITIAL_LOAD &&
                            msg.obj instanceof MkFullScreenAd) {
                        MkFullScreenAd adItem = (MkFullScreenAd) msg.obj;
                        adItem.preload("initiate");
                        mInitPreloadFinishedCounter++;
                        if (mInterstitialAds != null && mInitPreloadFinishedCounter == mInterstitialAds.size()) {
                            TLog.d(TAG, "Start Interstitial queue timer");
                            AdsManager.getInstance().startQueueTimer(AdType.AdTypeInterstitialAds);
                        }
                    }
                }
            };
        }
    } // end of InitInterstitial

    /**
     * Example: vendors [OTHER, DFP, DFP_CUSTOM_PROMO, DFP] are requested in list order 1, 3, 2, 0
     * at 0, 1000, 2000 and 3000 ms; the list itself is not reordered.
     */
    @Override
    public void preload() {
        initInterstitial();
        if (isInterstitialArrayAviable()) {
            List<MkFullScreenAd> dfpList = new ArrayList<>();
            List<MkFullScreenAd> dfpCustomPromoList = new ArrayList<>();
            List<MkFullScreenAd> otherList = new ArrayList<>();
            for (int i = 0; i < mInterstitialAds.size(); i++) {
                final MkFullScreenAd item = mInterstitialAds.get(i);
                if (item.getVendor() == AdVendor.DFP) {
                    dfpList.add(item);
                } else if (item.getVendor() == AdVendor.DFP_CUSTOM_PROMO) {
                    dfpCustomPromoList.add(item);
                } else {
                    otherList.add(item);
                }
            }//end for loop
            if (!dfpCustomPromoList.isEmpty()) {
                dfpList.addAll(dfpCustomPromoList);
            }
            if (!otherList.isEmpty()) {
                dfpList.addAll(otherList);
            }
            for (int i = 0; i < dfpList.size(); i++) {
                Message msg = mReloadHandler.obtainMessage();
                msg.obj = dfpList.get(i);
                msg.what = MSG_INTERSTITIAL_LOAD;
                // The delay of i*1000 ms spaces the requests one second apart.
                mReloadHandler.sendMessageDelayed(msg, i * 1000);
            }//end for loop
        }
    } // end of preload

    /**
     * Returns the first ad in list order that is unloaded or expired, skipping the given index, or
     * null when there is none; it compares list positions with ad indexes.
     */
    private MkFullScreenAd getNextAdToLoad(int curIndex) {
        MkFullScreenAd adItem = null;
        for (int i = 0; i < mInterstitialAds.size(); i++) {
            MkFullScreenAd item = mInterstitialAds.get(i);
            boolean needsLoad = !item.isLoaded() || item.isAdExpired();
            if (needsLoad && i != curIndex) {
                adItem = item;
                break;
            }//end if !item.isLoaded
        }//end for loop
        return adItem;
    }

    @Override
    public boolean isPreloaded() {
        return isLoad();
    }

    /**
     * True as soon as any ad is loaded and not expired.
     */
    @Override
    public boolean isLoad() {
        if (isInterstitialArrayAviable()) {
            for (int i = 0; i < mInterstitialAds.size(); i++) {
                MkFullScreenAd item = mInterstitialAds.get(i);
                if (item.isLoaded() && !item.isAdExpired()) {
                    return true;
                }//end of result
            }//end for loop
        }//end of isInterstitialArrayAviable
        return false;
    }

    @Override
    public boolean show() {
        return showWithInfo(null);
    } // end of show

    /**
     * A second call within 2000 ms returns false and is not counted. Every call that passes that
     * check raises the global call count and reports a placement event before any other check.
     */
    @Override
    public boolean showWithInfo(HashMap<String, String> info) {
        if (CheckDoubleClickOrCall.isFastDoubleClickOrCall(2000L)) {
            TLog.w(TAG, "Multiple call show(), fucking skip!!!");
            return false;
        }
        AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT++;
        AdsMsg.sendAdPlacementEvent("interstitial", AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT);
        // Evaluates to "interstitial_ads_show_failed"; each failure is reported under this type
        // without info and under "ads_show_failed" with info.
        String failedType = "interstitial" + "_" + "ads_show_failed";
        if (BaseApplication.isFullScreenAdShowing) {
            AdsMsg.sendAdsShowStatusEventWithExtra(failedType, "show_exist", AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT, "", null);
            AdsMsg.sendAdsShowStatusEventWithExtra("ads_show_failed", "show_exist", AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT, "", info);
            // Returns true while another full-screen ad is already on screen, even though nothing
            // new is shown.
            return true;
        }
        boolean result = isLoad();
        if (!result) {
            AdsMsg.sendAdsShowStatusEventWithExtra(failedType, "loaded_failed", AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT, "", null);
            AdsMsg.sendAdsShowStatusEventWithExtra("ads_show_failed", "loaded_failed", AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT, "", info);
            return result;
        }
        if (isInterstitialArrayAviable()) {
            for (int i = 0; i < mInterstitialAds.size(); i++) {
                MkFullScreenAd item = mInterstitialAds.get(i);
                // Scans in list order; loaded but expired ads met before the chosen one are
                // reloaded along the way.
                if (item != null && item.isLoaded() && !item.isAdExpired()) {
                    item.setAdsNumForEvent(AdsMsg.CALL_SHOW_INTERSTITIAL_COUNT);
                    result = item.show(info);
                    // Custom promo ads keep their loaded status and can be shown again; the others
                    // must load again, which adCloseEventTriggerNextPriorityLogic starts after the
                    // close.
                    if (item.getVendor() != AdVendor.DFP_CUSTOM_PROMO) {
                        item.resetLoadedStatus();
                    }
                    return result;
                } else if (item.isLoaded() && item.isAdExpired()) {
                    item.preload("Expired");
                }
            }//end of for index
        }//end of array size != 0
        return false;
    }//end of showWithInfo

    @Override
    public void setAutoShow(boolean isAutoShow) {
        this.isAutoShow = isAutoShow;
    }

    @Override
    public boolean isAutoShow() {
        return isAutoShow;
    }

    /**
     * Destroys and drops every ad, clears queued handler messages, cancels the reload timer,
     * unregisters the lifecycle callbacks and clears the singleton, so the next getInstance()
     * builds a new instance.
     */
    @Override
    public void onDestroy() {
        if (mInterstitialAds != null) {
            for (MkFullScreenAd itemAd : mInterstitialAds) {
                itemAd.destroy();
            }
            mInterstitialAds.clear();
            mInterstitialAds = null;
        }
        if (mReloadHandler != null) {
            mReloadHandler.removeCallbacksAndMessages(null);
        }
        cancelReloadTimer();
        if (MkSDK.getInstance().getApplication() != null) {
            MkSDK.getInstance().getApplication().unregisterActivityLifecycleCallbacks(this);
        }
        instance = null;
    } // end onDestroy

    @Override
    public List<MkFullScreenAd> getAdItemList() {
        return mInterstitialAds;
    }//end of mInterstitials

    @Override
    public void recoveryRequests() {
        for (MkFullScreenAd mInterstitialAd : mInterstitialAds) {
            mInterstitialAd.recoveryRequests();
        }
    }//end of recoveryRequest

    @Override
    public void interruptRequests() {
        for (MkFullScreenAd mInterstitialAd : mInterstitialAds) {
            mInterstitialAd.interruptRequests();
        }
    }//end of interruptRequests

    @Override
    public void onInterstitialAdLoaded(MkFullScreenAd sender) {
    }

    @Override
    public void onInterstitialAdOpened(MkFullScreenAd sender) {
        // The flag is shared by all full-screen ads; showWithInfo reads it to refuse a second ad.
        BaseApplication.isFullScreenAdShowing = true;
    }

    /**
     * A failed open clears the flag and starts loading a different ad.
     */
    @Override
    public void onInterstitialAdOpenedFailed(MkFullScreenAd sender) {
        BaseApplication.isFullScreenAdShowing = false;
        adFailedEventTriggerNextPriorityLogic(sender);
    }

    /**
     * A close clears the flag and reloads the same ad at once.
     */
    @Override
    public void onInterstitialAdClosed(MkFullScreenAd sender) {
        BaseApplication.isFullScreenAdShowing = false;
        adCloseEventTriggerNextPriorityLogic(sender);
    }

    @Override
    public void onInterstitialAdLeftApplication(MkFullScreenAd sender) {

    }

    @Override
    public synchronized void onInterstitialAdFailedToLoad(MkFullScreenAd sender, String error) {
    }

    /**
     * For a custom promo ad that is still loaded after the reload call, it also notifies the ad to
     * update the promo.
     */
    private void adCloseEventTriggerNextPriorityLogic(MkFullScreenAd sender) {
        if (isInterstitialArrayAviable() && sender != null) {
            TLog.i(TAG, "Ad_" + (sender.getIndex() + 1) + " *Closed*,trigger to request itself one more time right now!");
            sender.preload("ads_closed");
            if (sender.getVendor() == AdVendor.DFP_CUSTOM_PROMO && sender.isLoaded()) {
                sender.notifyUpdatePromoAd();
            }
        }//end of sender != null
    }


    /**
     * Starts loading the first unloaded or expired ad other than the sender, so the next show has
     * a candidate.
     */
    private void adFailedEventTriggerNextPriorityLogic(MkFullScreenAd sender) {
        if (isInterstitialArrayAviable() && sender != null) {
            MkFullScreenAd nextHigherAdItem = getNextAdToLoad(sender.getIndex());
            if (nextHigherAdItem != null && (!nextHigherAdItem.isLoaded() || nextHigherAdItem.isAdExpired())) {
                TLog.d(TAG, "Ad_" + (sender.getIndex() + 1) + " *Failed*,trigger to request Ad_" + (nextHigherAdItem.getIndex() + 1));
                nextHigherAdItem.preload("show time out, request next ad_" + (nextHigherAdItem.getIndex() + 1));
            }
        }//end of sender != null
    }

    /**
     * False when the list is null, as after onDestroy, or empty, as in test-ads mode.
     */
    private boolean isInterstitialArrayAviable() {
        return mInterstitialAds != null && !mInterstitialAds.isEmpty();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    /**
     * Resumes the ads only when the app is not coming back from an in-app activity and IDs have
     * been read, and skips any ad that is currently showing.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        if (!CustomActivityManager.getInstance().resumeFromInAppActivity(activity)) {
            if (bInited) {
                TLog.d(TAG, "Native App Resumed,resume all interstitial ads");
                for (MkFullScreenAd adItem : mInterstitialAds) {
                    if (!adItem.isShowing()) {
                        adItem.resume();
                    }
                }//end for loop
            }
        }//end of isFromInAppActivity
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    /**
     * Pauses every ad only when CustomActivityManager reports the app in the background; this is
     * checked on each stop.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        if (CustomActivityManager.getInstance().isAppBackground()) {
            TLog.d(TAG, "App Paused,pause all interstitial ads");
            for (MkFullScreenAd adItem : mInterstitialAds) {
                adItem.pause();
            }//end for loop
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }


    /**
     * Returns null for any arguments.
     */
    private MkFullScreenAd getNextSingleInterstitialByVendor(final MkFullScreenAd curReloadedCustomAd,
                                                             int retryCount) {
        return null;
    }

}
