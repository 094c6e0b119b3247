/*
 * Loads, shows and tracks one interstitial or rewarded ad unit. preload takes one of two paths. A
 * PROMO unit reads a saved promo list from the local file named by mExtra, gives it to
 * PromoAdCreativeManager and waits for a promo callback. Other vendors get an adapter, created
 * once by class name. Adapter, promo and promo-activity callbacks lead into the MkAdPluginListener
 * methods, which keep the loaded, loading and showing flags, send AdsMsg events and notify the
 * app's AdsListener, then the inner listener. A loaded unit counts as expired after one hour, so
 * preload and resume request it again.
 */
package com.common.android.ads.platform.multiple;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.common.android.ads.AdType;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.platform.multiple.promoad.PromoAdCreative;
import com.common.android.ads.platform.multiple.promoad.PromoAdCreativeManager;
import com.common.android.ads.platform.multiple.promoad.PromoAdStateListener;
import com.common.android.ads.platform.multiple.videonative.DfpCustomCrossAdBridge;
import com.common.android.ads.platform.multiple.videonative.DfpCustomCrossBean;
import com.common.android.ads.platform.multiple.videonative.DfpCustomCrossVideoInterstitialActivity;
import com.common.android.ads.platform.multiple.videonative.DfpCustomPromo;
import com.common.android.ads.platform.multiple.videonative.DfpCustomTemplateAdsListener;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.MkAdBasePlugin;
import com.common.android.base.adunit.AdCloseType;
import com.common.android.base.application.BaseApplication;
import com.common.android.utils.TLog;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * One interstitial or rewarded ad unit: loads and shows through its vendor's adapter, or, for a
 * PROMO unit, through PromoAdCreativeManager and DfpCustomCrossVideoInterstitialActivity.
 */
public class MkFullScreenAd implements MkAdBasePlugin.MkAdPluginListener, PromoAdStateListener, DfpCustomTemplateAdsListener {
    /**
     * One hour is 60 × 60 × 1000 = 3,600,000 ms after mLoadedTime; past that, isAdExpired turns
     * true and preload and resume request the unit again.
     */
    private static final long EXPIRE_TIME_MS = 60 * 60 * 1000;

    private Context mContext;
    private AdsListener mAdsListener;
    private MkInnerInterstitialListener mInnerListener;
    /**
     * Chooses the load and show path, and the Builder must set it, since a non-PROMO preload calls
     * its getPluginClassName().
     */
    private AdVendor mVendor;
    private String mAdID;
    private int mIndex;
    /**
     * For a PROMO unit, this is the name of the local file holding the promo list JSON; otherwise
     * it is handed to the adapter in its AdUnitConfig.
     */
    private String mExtra;
    private int mAdType;

    /**
     * Created on the first non-PROMO preload and reused until destroy sets it back to null; it
     * stays null for vendors without a plugin class.
     */
    private MkAdBasePlugin mPlugin;
    /**
     * Random per instance and fixed for its life; it is passed with each promo update request and
     * returned by getAdMarker.
     */
    private final String mAdMarker = UUID.randomUUID().toString();
    private DfpCustomPromo mDfpCustomPromo;
    private boolean bLoaded = false;
    /**
     * True while a request is in flight, so a second preload does nothing until a loaded or failed
     * callback clears it; a PROMO preload clears it at once.
     */
    private boolean bLoading = false;
    private boolean bShowing = false;
    private boolean bInterrupted = false;
    private long mLoadedTime = 0;
    private int mAdsNumForEvent = 0;

    private MkFullScreenAd() {
    }

    /**
     * Writes straight into one MkFullScreenAd; build returns that same object, so setters called
     * after build still change it.
     */
    public static class Builder {
        private final MkFullScreenAd mAd = new MkFullScreenAd();

        public Builder(Context context) {
            mAd.mContext = context;
        }

        public Builder setAdListener(AdsListener listener) {
            mAd.mAdsListener = listener;
            return this;
        }

        Builder setMkCustomInterstitialListener(MkInnerInterstitialListener listener) {
            mAd.mInnerListener = listener;
            return this;
        }

        public Builder setAdVendor(AdVendor vendor) {
            mAd.mVendor = vendor;
            return this;
        }

        public Builder setAdID(String adID) {
            mAd.mAdID = adID;
            return this;
        }

        public Builder setIndex(int index) {
            mAd.mIndex = index;
            return this;
        }

        // The prefix is the vendor's (AdVendor.getPrefix()): nothing to keep.
        public Builder setAdPrefix(String prefix) {
            return this;
        }

        public Builder setExtra(String extra) {
            mAd.mExtra = extra;
            return this;
        }

        // The list the unit belongs to is its MkInnerInterstitialListener's: nothing to keep.
        public Builder setContainer(List<MkFullScreenAd> container) {
            return this;
        }

        public Builder setAdType(int adType) {
            mAd.mAdType = adType;
            return this;
        }

        public MkFullScreenAd build() {
            return mAd;
        }
    }

    private String getTag() {
        return isRewarded() ? AdsMsg.AD_LOG_TAG_REWARDED : AdsMsg.AD_LOG_TAG_INTERSTITIAL;
    }

    private String getEventPrefix() {
        return isRewarded() ? "rewarded_" : "interstitial_";
    }

    private boolean isRewarded() {
        return mAdType == AdType.AdTypeRewardedAds;
    }

    public void setAdsListener(AdsListener listener) {
        mAdsListener = listener;
    }

    public AdVendor getVendor() {
        return mVendor;
    }

    public String getAdID() {
        return mAdID;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public void setAdsNumForEvent(int adsNum) {
        mAdsNumForEvent = adsNum;
    }

    public boolean isLoaded() {
        return bLoaded;
    }

    /**
     * For example, a unit loaded at time T is expired from T + 3,600,001 ms, and an unloaded unit
     * is never expired.
     */
    public boolean isAdExpired() {
        return bLoaded && System.currentTimeMillis() - mLoadedTime > EXPIRE_TIME_MS;
    }

    public boolean isShowing() {
        return bShowing;
    }

    public void resetLoadedStatus() {
        bLoaded = false;
    }

    public void preload(String reason) {
        // A loaded but expired unit passes this guard and is requested again; an interrupted or
        // already loading unit does not.
        if (bInterrupted || bLoading || (bLoaded && !isAdExpired())) {
            return;
        }
        TLog.d(getTag(), "Ad_" + (mIndex + 1) + " request [" + mAdID + "], reason: " + reason);
        // Cleared before the request so that show refuses the stale ad while the new one loads.
        bLoaded = false;
        bLoading = true;
        // Sent before the vendor split, so promo requests and requests that fail at once are
        // counted too.
        AdsMsg.sendAdRequestEvent(getEventPrefix(), mAdID);
        if (mVendor == AdVendor.DFP_CUSTOM_PROMO) {
            String json = BaseInternalManager.getLocalValueFromFile(mExtra);
            if (TextUtils.isEmpty(json)) {
                // Goes through the normal failure callback, so bLoading is cleared and both
                // listeners hear it like an adapter failure.
                onAdPluginFailedToLoad("no promo list saved under " + mExtra);
                return;
            }
            PromoAdCreativeManager.getInstance().handlePromoAdCreativeJson(mAdID, mAdID, json, this); // PromoAdCreative caches under its key: not the list's
            // Asks for a promo now; if a creative already exists, its pick arrives through
            // onCurrentPromoAdUpdated.
            notifyUpdatePromoAd();
            bLoading = false; // the promo is loaded when PromoAdCreative reports an asset downloaded
            return;
        }
        // DFP and any vendor without a plugin class name get no adapter, so a DFP unit always
        // fails below with "no adapter for DFP".
        if (mPlugin == null && mVendor.getPluginClassName() != null) {
            mPlugin = MkAdBasePlugin.createPlugin(mVendor.getPluginClassName(), new MkAdBasePlugin.AdUnitConfig(mAdType, mExtra), this);
        }
        if (mPlugin == null) {
            onAdPluginFailedToLoad("no adapter for " + mVendor);
            return;
        }
        // The outcome comes back later through this object's MkAdPluginListener methods, because
        // the adapter was created with this as its listener.
        mPlugin.requestFullScreenAd();
    }

    public boolean show(HashMap<String, String> info) {
        if (!isLoaded()) {
            return false;
        }
        if (mVendor != AdVendor.DFP_CUSTOM_PROMO) {
            return mPlugin != null && mPlugin.showInterstitialOrRewardAd();
        }
        DfpCustomPromo promo = mDfpCustomPromo;
        if (promo == null || !promo.isAvailableForShow()) {
            // The held promo is gone or no longer showable, so the unit counts as unloaded and the
            // next preload requests again.
            bLoaded = false;
            return false;
        }
        // A fresh id per show keys the bean in DfpCustomCrossAdBridge and travels in the intent,
        // so the activity can find this show's bean.
        String uniqueID = UUID.randomUUID().toString();
        DfpCustomCrossBean bean = new DfpCustomCrossBean(uniqueID, this, promo);
        bean.setAdUnit(mAdID);
        DfpCustomCrossAdBridge.getInstance().putNativeBean(uniqueID, bean);
        Intent intent = new Intent(mContext, DfpCustomCrossVideoInterstitialActivity.class);
        intent.putExtra(DfpCustomCrossVideoInterstitialActivity.UNIQUE_ID_KEY, uniqueID);
        intent.putExtra(DfpCustomCrossVideoInterstitialActivity.AD_PLACEMENT_NUM_KEY, mAdsNumForEvent);
        // mContext need not be an activity, and Android requires this flag to start an activity
        // from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        // The show is counted on the promo, and the updated promo is written back to
        // PromoAdCreativeManager's cache under mAdID.
        promo.updateShowedCounter();
        PromoAdCreativeManager.getInstance().updateCachedData(mAdID, promo);
        return true;
    }

    /**
     * Asks PromoAdCreativeManager for the next promo of this PROMO unit.
     */
    public void notifyUpdatePromoAd() {
        PromoAdCreativeManager.getInstance().notifyUpdatePromoAdCreativeByKey(mAdID, getAdMarker());
        PromoAdCreative creative = PromoAdCreativeManager.getInstance().getPromoAdCreativeByKey(mAdID);
        if (creative != null) {
            creative.pickAvailableFromPreCachedAdsList(mAdID); // reports the pick through onCurrentPromoAdUpdated
        }
    }

    public void resume() {
        if (!isLoaded() || isAdExpired()) {
            preload(AdsMsg.AD_LOG_FROM_RESUME);
        }
    }

    public void pause() {
        TLog.d(getTag(), "Ad_" + (mIndex + 1) + " paused");
    }

    public void interruptRequests() {
        bInterrupted = true;
    }

    public void recoveryRequests() {
        bInterrupted = false;
        if (!isLoaded()) {
            preload(AdsMsg.AD_LOG_FROM_RECOVERY);
        }
    }

    public void destroy() {
        if (mPlugin != null) {
            mPlugin.onDestroy();
            mPlugin = null;
        }
        if (mVendor == AdVendor.DFP_CUSTOM_PROMO) {
            PromoAdCreativeManager.releasePromoAdCreative(mAdID);
        }
    }

    // ---- MkAdBasePlugin.MkAdPluginListener ----

    @Override
    public void onAdPluginBeforeToLoad() {
        TLog.d(getTag(), "Ad_" + (mIndex + 1) + " loading");
    }

    @Override
    public void onAdPluginLoaded() {
        // Stamps the load time that isAdExpired measures from, then tells the app's listener
        // before the inner listener.
        bLoading = false;
        bLoaded = true;
        mLoadedTime = System.currentTimeMillis();
        TLog.d(getTag(), "Ad_" + (mIndex + 1) + " loaded [" + mAdID + "]");
        AdsMsg.sendAdLoadedEvent(getEventPrefix(), mAdID);
        if (mAdsListener != null) {
            mAdsListener.onAdsLoaded(mAdType);
        }
        if (mInnerListener != null) {
            mInnerListener.onInterstitialAdLoaded(this);
        }
    }

    @Override
    public void onAdPluginFailedToLoad(String error) {
        // Also reached directly from preload when the promo list file is empty or no adapter
        // exists; both flags are cleared so the next preload can request again.
        bLoading = false;
        bLoaded = false;
        TLog.w(getTag(), "Ad_" + (mIndex + 1) + " failed to load [" + mAdID + "]: " + error);
        Bundle extras = new Bundle();
        extras.putString(AdsMsg.AD_ID_KEY, mAdID);
        extras.putString(AdsMsg.KEY_FAILD_REASON, error);
        AdsMsg.sendAdLoadFailedEvent(getEventPrefix(), mAdID, extras);
        if (mAdsListener != null) {
            mAdsListener.onAdsFailed(mAdType, error);
        }
        if (mInnerListener != null) {
            mInnerListener.onInterstitialAdFailedToLoad(this, error);
        }
    }

    @Override
    public void onAdPluginOpened() {
        bShowing = true;
        if (isRewarded()) {
            AdsMsg.REWARD_AD_SHOWED_COUNT++;
        } else {
            AdsMsg.INTERSTITIAL_AD_SHOWED_COUNT++;
        }
        AdsMsg.sendAdsShowStatusEventWithExtra(getEventPrefix() + AdsMsg.AD_EVENT_SHOWED, null, mAdsNumForEvent, mAdID, null);
        if (mAdsListener != null) {
            mAdsListener.onAdsOpened(mAdType);
        }
        if (mInnerListener != null) {
            mInnerListener.onInterstitialAdOpened(this);
        }
    }

    @Override
    public void onAdPluginOpenFailed(String error) {
        // A failed open leaves bLoaded unchanged and reaches the app as onAdsFailed, the same
        // callback as a failed load.
        bShowing = false;
        AdsMsg.sendAdsShowStatusEventWithExtra(getEventPrefix() + AdsMsg.AD_EVENT_SHOW_FAILED, AdsMsg.AD_SHOW_FAILED_REASON_SHOW_ERR, mAdsNumForEvent, mAdID, null);
        if (mAdsListener != null) {
            mAdsListener.onAdsFailed(mAdType, error);
        }
        if (mInnerListener != null) {
            mInnerListener.onInterstitialAdOpenedFailed(this);
        }
    }

    @Override
    public void onAdPluginClicked() {
        AdsMsg.sendAdsShowStatusEventWithExtra(getEventPrefix() + AdsMsg.AD_EVENT_CLICKED, null, mAdsNumForEvent, mAdID, null);
        if (mAdsListener != null) {
            mAdsListener.onAdsClicked(mAdType);
        }
    }

    @Override
    public void onAdPluginClosed(AdCloseType closeType) {
        bShowing = false;
        AdsMsg.sendAdsShowStatusEventWithExtra(getEventPrefix() + AdsMsg.AD_EVENT_CLOSED, null, mAdsNumForEvent, mAdID, null);
        if (mAdsListener != null) {
            // The reward needs a rewarded unit closed with COMPLETED and an app listener; it is
            // sent before onAdsClosed, so the app hears rewarded, then closed.
            if (isRewarded() && closeType == AdCloseType.COMPLETED) {
                AdsMsg.sendAdsShowStatusEventWithExtra(AdsMsg.AD_REWARDED, null, mAdsNumForEvent, mAdID, null);
                mAdsListener.onAdsRewarded(mAdType);
            }
            mAdsListener.onAdsClosed(mAdType);
        }
        if (mInnerListener != null) {
            mInnerListener.onInterstitialAdClosed(this);
        }
    }

    // ---- PromoAdStateListener ----

    @Override
    public String getAdMarker() {
        return mAdMarker;
    }

    @Override
    public void onCurrentPromoAdUpdated(DfpCustomPromo dfpCustomPromo, String adType) {
        onPromoAdAssetDownloaded(dfpCustomPromo, adType, true);
    }

    @Override
    public void onPromoAdAssetDownloaded(DfpCustomPromo dfpCustomPromo, String adType, boolean isSuccess) {
        // Whether the promo is available for show decides alone; an unavailable one leaves the
        // held promo in place.
        if (dfpCustomPromo != null && dfpCustomPromo.isAvailableForShow()) {
            mDfpCustomPromo = dfpCustomPromo;
            BaseApplication.runOnUiThread(() -> { // PromoAdCreative reports from its pool threads
                // Checked inside the UI-thread task, so a burst of reports loads the unit once;
                // later reports still replace mDfpCustomPromo.
                if (!bLoaded) {
                    onAdPluginLoaded();
                }
            });
        }
    }

    // ---- DfpCustomTemplateAdsListener ----

    @Override
    public void onCustomCrossAdsImpression(String uuid) {
        onAdPluginOpened();
    }

    @Override
    public void onCustomCrossAdsClick(String uuid) {
        onAdPluginClicked();
    }

    @Override
    public void onCustomCrossAdsClose(String uuid, Bundle clickExtra) {
        // The promo just shown stays loaded while it is still available for show, so show can run
        // again without a new preload; otherwise the unit is unloaded.
        bLoaded = mDfpCustomPromo != null && mDfpCustomPromo.isAvailableForShow();
        // Always COMPLETED, so a rewarded PROMO unit rewards on every close while an app listener
        // is set.
        onAdPluginClosed(AdCloseType.COMPLETED);
    }
}
