/*
 * Manages every rewarded ad unit as a single rewarded ad. It builds MkFullScreenAd items once from
 * the remote config or manifest meta-data, spaces their first requests a second apart, and starts
 * AdsManager's queue timer to retry units that are not loaded. showWithInfo shows the first
 * loaded, unexpired unit and counts and reports each call. BaseApplication.isFullScreenAdShowing
 * is kept in step through the open, open-failed and close callbacks. A close requests the shown
 * unit again, and a failed open requests the first other unloaded unit.
 */
package com.common.android.ads.platform.multiple;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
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
import com.common.android.utils.TLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
    Introduction: Management for all rewarded ads, as MkMultipleInterstitials is for interstitials
  */
public class MkMultipleRewards extends BaseInterstitial implements MkInnerInterstitialListener {
    private static final String TAG = AdsMsg.AD_LOG_TAG_REWARDED;
    private static MkMultipleRewards instance = null;
    private List<MkFullScreenAd> mRewardedAds = new ArrayList<>();
    private boolean bInited = false;

    private MkMultipleRewards() {
    }

    public static MkMultipleRewards getInstance() {
        if (instance == null) {
            synchronized (MkMultipleRewards.class) {
                if (instance == null) {
                    instance = new MkMultipleRewards();
                }
            }
        }
        return instance;
    }

    @Override
    public void setAdsListener(AdsListener adListener) {
        // Passes the new listener to units already built; units built later receive adsListener in
        // initInterstitial, so the call order does not matter.
        super.setAdsListener(adListener);
        for (MkFullScreenAd ad : mRewardedAds) {
            ad.setAdsListener(adListener);
        }
    }

    @Override
    public void initInterstitial() {
        if (bInited) {
            return;
        }
        bInited = true;
        // Used only to post the spaced first requests, with no message handling of its own.
        mReloadHandler = new Handler(Looper.getMainLooper());
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        boolean tablet = AppUtils.isTablet(context);
        String ids = AppUtils.getStringMetaData(context, tablet ? "Pad Rewarded" : "Phone Rewarded");
        AdsRemoteConfig remoteConfig = AdsManager.getInstance().getRemoteConfig();
        // A saved remote config replaces the manifest list even when its field for this device is
        // null, which leaves no units.
        if (remoteConfig != null) {
            ids = tablet ? remoteConfig.getPadRewardedIds() : remoteConfig.getPhoneRewardedIds();
        }
        if (ids == null) {
            return;
        }
        List<String> added = new ArrayList<>();
        for (String id : ids.split(",")) {
            String adUnitId = id.trim();
            // Entries are trimmed, and blank or repeated entries are skipped.
            if (TextUtils.isEmpty(adUnitId) || added.contains(adUnitId)) {
                continue;
            }
            added.add(adUnitId);
            AdUnitEntry item = AdUnitEntry.createAdUnitEntry(adUnitId);
            // Each unit's index is its position in the list, starting at 0;
            // onInterstitialAdOpenedFailed shows index + 1 in its reason.
            mRewardedAds.add(new MkFullScreenAd.Builder(context).setAdListener(adsListener)
                    .setMkCustomInterstitialListener(this)
                    .setAdVendor(item.getVendor())
                    .setAdID(item.getAdUnitId())
                    .setIndex(mRewardedAds.size())
                    .setAdPrefix(item.getPrefix())
                    .setExtra(item.getExtra())
                    .setContainer(mRewardedAds)
                    .setAdType(AdType.AdTypeRewardedAds)
                    .build());
        }
    }

    @Override
    public void preload() {
        initInterstitial();
        for (int i = 0; i < mRewardedAds.size(); i++) {
            final MkFullScreenAd ad = mRewardedAds.get(i);
            // Unit i is requested i seconds later, so three units start at 0, 1000 and 2000 ms.
            // Every call to preload posts a new set of these requests.
            mReloadHandler.postDelayed(() -> ad.preload(AdsMsg.AD_LOG_FROM_INIT), i * 1000L);
        }
        // The queue timer starts only when at least one unit exists, and it replaces any earlier
        // timer for this type.
        if (!mRewardedAds.isEmpty()) {
            AdsManager.getInstance().startQueueTimer(AdType.AdTypeRewardedAds);
        }
    }

    @Override
    public boolean isPreloaded() {
        // Returns the same result as isLoad: true when any unit is loaded and not expired.
        return isLoad();
    }

    @Override
    public boolean isLoad() {
        for (MkFullScreenAd ad : mRewardedAds) {
            if (ad.isLoaded() && !ad.isAdExpired()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean show() {
        return showWithInfo(null);
    }

    @Override
    public boolean showWithInfo(HashMap<String, String> info) {
        // When CheckDoubleClickOrCall reports a repeat call within 2000 ms, this returns false
        // before anything is counted or reported.
        if (CheckDoubleClickOrCall.isFastDoubleClickOrCall(2000L)) {
            TLog.w(TAG, "Multiple call show(), skip");
            return false;
        }
        // Every call that passes the guard is counted, whether or not an ad is then shown, and the
        // count goes into the placement and status events.
        AdsMsg.CALL_SHOW_REWARD_COUNT++;
        AdsMsg.sendAdPlacementEvent("rewarded", AdsMsg.CALL_SHOW_REWARD_COUNT);
        if (BaseApplication.isFullScreenAdShowing) {
            AdsMsg.sendAdsShowStatusEventWithExtra("rewarded_ads_show_failed", AdsMsg.AD_SHOW_FAILED_REASON_EXIST, AdsMsg.CALL_SHOW_REWARD_COUNT, "", info);
            // While another full-screen ad is showing, a failure event is sent and the call
            // returns true.
            return true;
        }
        for (MkFullScreenAd ad : mRewardedAds) {
            // The first ready unit in list order is shown, and the units after it are not checked.
            if (ad.isLoaded() && !ad.isAdExpired()) {
                ad.setAdsNumForEvent(AdsMsg.CALL_SHOW_REWARD_COUNT);
                boolean result = ad.show(info);
                // Units other than promo units are marked not loaded right after show, so isLoad
                // turns false until they load again; promo units keep their loaded state.
                if (ad.getVendor() != AdVendor.DFP_CUSTOM_PROMO) {
                    ad.resetLoadedStatus();
                }
                return result;
            } else if (ad.isLoaded()) {
                // A loaded but expired unit found before a ready one is requested again, and the
                // search continues.
                ad.preload("Expired");
            }
        }
        // Reached when no unit is ready, including when the list is empty.
        AdsMsg.sendAdsShowStatusEventWithExtra("rewarded_ads_show_failed", AdsMsg.AD_SHOW_FAILED_REASON_LOAD_FAILED, AdsMsg.CALL_SHOW_REWARD_COUNT, "", info);
        return false;
    }

    @Override
    public void setAutoShow(boolean autoShow) {
        this.isAutoShow = autoShow;
    }

    @Override
    public boolean isAutoShow() {
        return isAutoShow;
    }

    @Override
    public void onDestroy() {
        for (MkFullScreenAd ad : mRewardedAds) {
            ad.destroy();
        }
        mRewardedAds.clear();
        if (mReloadHandler != null) {
            mReloadHandler.removeCallbacksAndMessages(null);
        }
        // Clearing the singleton lets the next getInstance build the unit list again.
        instance = null;
    }

    @Override
    public List<MkFullScreenAd> getAdItemList() {
        return mRewardedAds;
    }

    @Override
    public void interruptRequests() {
        for (MkFullScreenAd ad : mRewardedAds) {
            ad.interruptRequests();
        }
    }

    @Override
    public void recoveryRequests() {
        for (MkFullScreenAd ad : mRewardedAds) {
            ad.recoveryRequests();
        }
    }

    @Override
    public void onInterstitialAdLoaded(MkFullScreenAd ad) {
    }

    @Override
    public void onInterstitialAdFailedToLoad(MkFullScreenAd ad, String error) {
    }

    @Override
    public void onInterstitialAdOpened(MkFullScreenAd ad) {
        // Set on open, so showWithInfo turns away further shows until a close or a failed open.
        BaseApplication.isFullScreenAdShowing = true;
    }

    @Override
    public void onInterstitialAdOpenedFailed(MkFullScreenAd ad) {
        BaseApplication.isFullScreenAdShowing = false;
        // Requests only the first other unit, in list order, that is not loaded. For example, if
        // unit 0 fails to open and unit 1 is unloaded, the reason ends in ad_2.
        for (MkFullScreenAd next : mRewardedAds) {
            if (next != ad && !next.isLoaded()) {
                next.preload("show failed, request next ad_" + (next.getIndex() + 1));
                break;
            }
        }
    }

    @Override
    public void onInterstitialAdClosed(MkFullScreenAd ad) {
        BaseApplication.isFullScreenAdShowing = false;
        // The closed unit is requested again immediately.
        ad.preload(AdsMsg.AD_LOG_FROM_CLOSE);
        // For a promo unit, which showWithInfo left marked as loaded, notifyUpdatePromoAd is
        // called while isLoaded still holds.
        if (ad.getVendor() == AdVendor.DFP_CUSTOM_PROMO && ad.isLoaded()) {
            ad.notifyUpdatePromoAd();
        }
    }

    @Override
    public void onInterstitialAdLeftApplication(MkFullScreenAd ad) {
    }
}
