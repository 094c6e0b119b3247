/*
 * Manages every banner ad unit as a single banner. It builds the unit list once from the remote
 * config or manifest meta-data, requests units through MkBannerAd, and shows the first loaded unit
 * inside one MkAdContainer. show sets bNeedShow, and both show and each later load call attachTo,
 * so a unit that loads after show appears without another call; remove clears bNeedShow and
 * detaches the container. A main-looper handler requests every unit again on MSG_BANNER_RELOAD.
 * interruptRequests stops both preload and those reloads until recoveryRequests.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsManager;
import com.common.android.ads.AdsRemoteConfig;
import com.common.android.ads.platform.AdsMsg;
import com.common.android.ads.platform.BaseBanner;
import com.common.android.ads.view.MkAdContainer;
import com.common.android.base.application.BaseApplication;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;

import java.util.ArrayList;
import java.util.List;

/*
    Introduction: Management for all banners: shows the first loaded unit in an MkAdContainer
    on the main activity's content, and requests the units again every refresh interval.
  */
public class MkMultipleBanners extends BaseBanner implements MkInnerBannerListener, BaseBanner.BannerViewLifecycleCallback {
    private static final String TAG = AdsMsg.AD_LOG_TAG_BANNER;
    /**
     * The handler requests the units again only for messages whose what equals this code.
     */
    private static final int MSG_BANNER_RELOAD = 60001;
    private static MkMultipleBanners instance = null;
    private final List<MkBannerAd> mBannerAds = new ArrayList<>();
    private MkAdContainer mAdContainer;
    private boolean bInited = false;
    /**
     * While true, neither preload nor the reload handler starts requests; loads already in flight
     * still report back.
     */
    private boolean bInterrupted = false;
    /**
     * Counts reload ticks for the log reason and is never reset within an instance.
     */
    private int mReloadCounter = 0;

    private MkMultipleBanners() {
        // Default placement is wrapped size at the bottom centre of the parent; setLayout replaces
        // it.
        adViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Registers this instance for the resume, pause and destroy callbacks handled at the end
        // of this class.
        setBannerViewLifecycleCallback(this);
    }

    public static MkMultipleBanners getInstance() {
        if (instance == null) {
            synchronized (MkMultipleBanners.class) {
                if (instance == null) {
                    instance = new MkMultipleBanners();
                }
            }
        }
        return instance;
    }

    @Override
    protected void initBanner() {
        // The guard builds the handler and unit list once per instance, even if the config changes
        // later; only destory followed by getInstance rebuilds them.
        if (bInited) {
            return;
        }
        bInited = true;
        // Bound to the main looper, so reload requests run on the UI thread.
        mReloadHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_BANNER_RELOAD && !bInterrupted) {
                    // For example, the third reload tick gives AD_LOG_FROM_QUEUE + 3; units that
                    // are already loaded are requested too, which refreshes them.
                    String reason = AdsMsg.AD_LOG_FROM_QUEUE + (++mReloadCounter);
                    for (MkBannerAd ad : mBannerAds) {
                        ad.preload(reason);
                    }
                }
            }
        };
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        boolean tablet = AppUtils.isTablet(context);
        String ids = AppUtils.getStringMetaData(context, tablet ? "Pad Banner" : "Phone Banner");
        // A saved remote config replaces the manifest list even when its field for this device is
        // null.
        AdsRemoteConfig remoteConfig = AdsManager.getInstance().getRemoteConfig();
        if (remoteConfig != null) {
            ids = tablet ? remoteConfig.getPadBannerIds() : remoteConfig.getPhoneBannerIds();
        }
        // With no list, the unit list stays empty, so preload requests nothing and isLoad stays
        // false.
        if (ids == null) {
            return;
        }
        List<String> added = new ArrayList<>();
        // Entries are trimmed and blanks and repeats are dropped; a list of A, B,,A gives units A
        // then B, the order getLoadedBanner prefers.
        for (String id : ids.split(",")) {
            String adUnitId = id.trim();
            if (!TextUtils.isEmpty(adUnitId) && !added.contains(adUnitId)) {
                added.add(adUnitId);
                mBannerAds.add(new MkBannerAd(AdUnitEntry.createAdUnitEntry(adUnitId), this));
            }
        }
    }

    @Override
    public void preload() {
        // Builds the unit list on first use, so preload works without an earlier init call.
        initBanner();
        if (bInterrupted) {
            return;
        }
        for (MkBannerAd ad : mBannerAds) {
            // Requests only units that are not loaded yet; loaded units wait for the reload
            // handler.
            if (!ad.isLoaded()) {
                ad.preload(AdsMsg.AD_LOG_FROM_INIT);
            }
        }
    }

    @Override
    public boolean isLoad() {
        // A loaded unit counts only if its adapter also provides a view.
        return getLoadedBanner() != null;
    }

    private MkBannerAd getLoadedBanner() {
        for (MkBannerAd ad : mBannerAds) {
            // The first match in list order wins, so earlier configured units take priority.
            if (ad.isLoaded() && ad.getAdView() != null) {
                return ad;
            }
        }
        return null;
    }

    @Override
    public void show() {
        // Both flags are recorded before the activity check, so a unit that loads later can still
        // attach in onBannerAdLoaded.
        bNeedShow = true;
        bVisible = true;
        final Activity activity = CustomActivityManager.getInstance().getMainActivity();
        if (activity == null) {
            TLog.w(TAG, "show: no main activity");
            return;
        }
        // Pairs with unRegisterContextForBanner in onBannerViewDestory.
        AppUtils.registerContextForBanner(activity);
        // View changes run on the UI thread; attachTo does nothing while no unit is loaded.
        BaseApplication.runOnUiThread(() -> attachTo(activity));
    }

    /**
     * Puts the loaded banner into the container, and the container onto the activity's content.
     */
    private void attachTo(Activity activity) {
        MkBannerAd ad = getLoadedBanner();
        // Called from show, from loads and from resumes; it does nothing after remove or before
        // any unit has a view.
        if (!bNeedShow || ad == null) {
            return;
        }
        if (mAdContainer == null) {
            // Built once with the application context, so the same container can move between
            // activities.
            mAdContainer = new MkAdContainer(activity.getApplicationContext());
        }
        View adView = ad.getAdView();
        // The view is swapped only when the chosen unit is not already in the container. It is
        // first taken from any other parent, because a view can have only one parent.
        if (adView.getParent() != mAdContainer) {
            if (adView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            mAdContainer.removeAllViews();
            mAdContainer.addView(adView);
        }
        // Clears the flag set by remove.
        mAdContainer.setRemoved(false);
        // Keeps an earlier setVisible(false) in force after reattaching.
        mAdContainer.setVisibility(bVisible ? View.VISIBLE : View.GONE);
        mAdContainer.setLayoutParams(adViewLayoutParams);
        // Detaches the container from any parent other than this activity's content view, such as
        // one left from a previous activity, before reset is given the activity.
        if (mAdContainer.getParent() instanceof ViewGroup
                && mAdContainer.getParent() != activity.findViewById(android.R.id.content)) {
            ((ViewGroup) mAdContainer.getParent()).removeView(mAdContainer);
        }
        reset(activity);
    }

    @Override
    public View getAdView() {
        return mAdContainer;
    }

    @Override
    public boolean isShowing() {
        // Showing means attached to a parent, visible and holding an ad view, so a container
        // hidden by setVisible(false) does not count.
        return mAdContainer != null && mAdContainer.getParent() != null
                && mAdContainer.getVisibility() == View.VISIBLE && mAdContainer.getChildCount() > 0;
    }

    @Override
    public void setVisible(boolean isVisible) {
        // Stored as well as applied, because the container may not exist yet and attachTo reads
        // bVisible.
        bVisible = isVisible;
        BaseApplication.runOnUiThread(() -> {
            if (mAdContainer != null) {
                mAdContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void setLayout(FrameLayout.LayoutParams layoutParams) {
        // Kept so that the next attachTo sets it on the container again.
        adViewLayoutParams = layoutParams;
        BaseApplication.runOnUiThread(() -> {
            if (mAdContainer != null) {
                mAdContainer.setLayoutParams(layoutParams);
            }
        });
    }

    @Override
    public void remove() {
        // Cleared at once so that a load finishing later does not attach the banner again; the
        // view work waits for the UI thread.
        bNeedShow = false;
        BaseApplication.runOnUiThread(() -> {
            if (mAdContainer != null) {
                mAdContainer.setRemoved(true);
                if (mAdContainer.getParent() instanceof ViewGroup) {
                    ((ViewGroup) mAdContainer.getParent()).removeView(mAdContainer);
                }
            }
        });
    }

    @Override
    public void destory() {
        remove();
        if (mReloadHandler != null) {
            // Passing null removes every pending reload message.
            mReloadHandler.removeCallbacksAndMessages(null);
            mReloadHandler = null;
        }
        for (MkBannerAd ad : mBannerAds) {
            ad.destroy();
        }
        mBannerAds.clear();
        // Clearing the singleton lets the next getInstance build a fresh manager with a new unit
        // list.
        instance = null;
    }

    @Override
    public void interruptRequests() {
        bInterrupted = true;
    }

    @Override
    public void recoveryRequests() {
        bInterrupted = false;
        // Resuming immediately requests every unit that is not loaded.
        preload();
    }

    @Override
    public void onBannerAdLoaded(MkBannerAd ad) {
        TLog.d(TAG, "loaded [" + ad.getAdID() + "]");
        // Any single unit loading makes the whole banner count as loaded.
        isLoad = true;
        if (adsListener != null) {
            adsListener.onAdsLoaded(AdType.AdTypeBannerAds);
        }
        Activity activity = CustomActivityManager.getInstance().getMainActivity();
        // Attaches directly only if show asked for it earlier.
        if (bNeedShow && activity != null) {
            attachTo(activity);
        }
        // Runs after every successful load, including refreshes started by the reload handler.
        resetReloadTimer(mRefreshInterval);
    }

    @Override
    public void onBannerAdFailedToLoad(MkBannerAd ad, String error) {
        TLog.w(TAG, "failed [" + ad.getAdID() + "]: " + error);
        // Recomputed rather than set to false, because another unit may still be loaded.
        isLoad = getLoadedBanner() != null;
        if (adsListener != null) {
            adsListener.onAdsFailed(AdType.AdTypeBannerAds, error);
        }
    }

    @Override
    public void onBannerAdClosed(MkBannerAd ad) {
        if (adsListener != null) {
            adsListener.onAdsClosed(AdType.AdTypeBannerAds);
        }
    }

    @Override
    public void onBannerAdClicked(MkBannerAd ad) {
        if (adsListener != null) {
            adsListener.onAdsClicked(AdType.AdTypeBannerAds);
        }
    }

    @Override
    public void onBannerAdOpened(MkBannerAd ad) {
        if (adsListener != null) {
            adsListener.onAdsOpened(AdType.AdTypeBannerAds);
        }
    }

    @Override
    public void onBannerAdLeftApplication(MkBannerAd ad) {
    }

    @Override
    public void onBannerViewResume(Activity activity) {
        // On resume, the banner goes onto the resumed activity if show was called and remove was
        // not.
        if (bNeedShow) {
            attachTo(activity);
        }
    }

    @Override
    public void onBannerViewPause(Activity activity) {
    }

    @Override
    public void onBannerViewDestory(Activity activity) {
        // Pairs with the registerContextForBanner call in show.
        AppUtils.unRegisterContextForBanner(activity);
    }
}
