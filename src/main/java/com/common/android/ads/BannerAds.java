/*
 * Banner ad facade that keeps one process-wide instance and forwards each request to a BaseBanner
 * delegate fetched from MkMultipleBanners during init. Construction records an application context
 * and builds default wrap-content params with bottom, horizontally centred gravity. When MkSDK has
 * an application, construction also registers for activity lifecycle callbacks, and each callback
 * is passed straight to the delegate. Placement changes either through the named gravity presets
 * in setLayout or through pixel margins in setPosition, which is posted to the UI thread. Preload
 * and request recovery wait for setInited(true), and the static onDestroy unregisters, destroys
 * the delegate and drops the instance so a later getInstance starts over.
 */
package com.common.android.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.common.android.ads.listener.AdsAnalyticsListener;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.BaseBanner;
import com.common.android.ads.platform.multiple.MkMultipleBanners;
import com.common.android.base.application.BaseApplication;
import com.common.android.utils.MkSDK;

public class BannerAds implements Application.ActivityLifecycleCallbacks {
    /**
     * Shared singleton slot, set by either getInstance overload and cleared by onDestroy.
     */
    protected static BannerAds instance;
    /**
     * Placement codes read by setLayout, where each one maps to a Gravity combination; any other
     * int leaves the current gravity unchanged.
     */
    public static final class LAYOUT_TYPE {
        public static final int kLayoutTopLeft = 160;
        public static final int kLayoutTopCenter = 161;
        public static final int kLayoutTopRight = 162;
        public static final int kLayoutCenterLeft = 163;
        public static final int kLayoutCenter = 164;
        public static final int kLayoutCenterRight = 165;
        public static final int kLayoutBottomLeft = 166;
        public static final int kLayoutBottomCenter = 167;
        public static final int kLayoutBottomRight = 168;
    }

    /**
     * Each lifecycle callback goes unchanged to the delegate for every activity of the
     * application, but only while this object is registered, which lasts from construction until
     * onDestroy.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mBanner.onActivityCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mBanner.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mBanner.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mBanner.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mBanner.onActivityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        mBanner.onActivitySaveInstanceState(activity, outState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        mBanner.onActivityDestroyed(activity);
    }

    /**
     * Takes the context from MkSDK's application, which the guard below allows to be null;
     * setPosition later reads display metrics through this context. When no application is
     * available, registration is skipped without notice, and the delegate then gets no lifecycle
     * events.
     */
    protected BannerAds() {
        context = MkSDK.getInstance().getApplication();
        init(null);
        if(MkSDK.getInstance().getApplication() != null)
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
    }

    /**
     * Given an Activity, the application context is kept instead, so the singleton holds no
     * reference to that activity.
     */
    @Deprecated
    protected BannerAds(Context cxt) {
        if(cxt instanceof Activity) {
            context = cxt.getApplicationContext();
        } else {
            context = cxt;
        }
        init(context);
        if(MkSDK.getInstance().getApplication() != null)
            MkSDK.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
    }

    /**
     * Starts false and changes only through setInited; preload and recoveryRequests do nothing
     * until it is true.
     */
    private boolean bInited = false;
    public boolean isInited() {
        return bInited;
    }

    public void setInited(boolean b) {
        bInited = b;
    }

    /**
     * Unsynchronized variant that builds the instance with cxt only when none exists; on later
     * calls cxt is ignored and the existing instance is returned.
     */
    @Deprecated
    public static BannerAds getInstance(Context cxt) {
        if(instance == null) {
            instance = new BannerAds(cxt);
        }
        return instance;
    }

    /**
     * The outer test skips the lock once an instance exists; the inner test, under the class lock,
     * stops threads that passed the outer test together from each constructing one.
     */
    public static BannerAds getInstance() {
        if(instance == null) {
            synchronized (BannerAds.class) {
                if(instance == null) {
                    instance = new BannerAds();
                }
            }
        }
        return instance;
    }

    /**
     * Delegate that does the real banner work; most public methods return a default value or do
     * nothing when it is null.
     */
    protected BaseBanner mBanner;
    /**
     * Built by init with bottom, horizontally centred gravity; these params reach the delegate
     * only when setLayout runs, and onDestroy clears them.
     */
    protected FrameLayout.LayoutParams bannerAdViewLayoutParams;
    protected Context context;

    /**
     * The context field is set by the constructors, not here; this only builds the default params
     * and fetches the delegate.
     */
    protected void init(Context cxt) {
        bannerAdViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        mBanner = MkMultipleBanners.getInstance();
    }

    public boolean isShowing() {
        if(null == mBanner) {
            return false;
        }
        return mBanner.isShowing();
    }

    public void setAdsListener(AdsListener adsListener) {
        if(null != mBanner) {
            mBanner.setAdsListener(adsListener);
        }
    }

    /**
     * Gated on isInited, unlike show, so a call made before setInited(true) is silently a no-op.
     */
    public void preload() {
        if (mBanner != null && isInited()) {
            mBanner.preload();
        }
    }

    /**
     * Synchronized on this instance, as are remove and setLayout, so these three never overlap on
     * the same object.
     */
    public synchronized void show() {
        if (null != mBanner) {
            mBanner.show();
        }
    }

    /**
     * Same init gate as preload; interruptRequests below has no such gate and always reaches an
     * existing delegate.
     */
    public void recoveryRequests() {
        if (mBanner != null && isInited()) {
            mBanner.recoveryRequests();
        }
    }

    public void interruptRequests(){
        if (null != mBanner) {
            mBanner.interruptRequests();
        }
    }

    @Deprecated
    protected void setAutoShow(boolean b) {
        if(null != mBanner) {
            mBanner.setAutoShow(b);
        }
    }

    public void setDebugMode(boolean b) {
        if(null != mBanner) {
            mBanner.setDebug(b);
        }
    }

    @Deprecated
    protected boolean isAutoShow() {
        boolean rs = false;

        if(null != mBanner) {
            rs = mBanner.isAutoShow();
        }

        return rs;
    }

    public void setVisible(boolean b) {
        if(null != mBanner) {
            mBanner.setVisible(b);
        }
    }

    public synchronized void remove() {
        if(null != mBanner) {
            mBanner.remove();
        }
    }

    /**
     * Posted to the UI thread, so the margins apply later rather than by the time this returns.
     * bottomMargin is screen height minus vy and leftMargin is the negated vx: with heightPixels
     * 1920, vy 1800 and vx 40 the result is bottomMargin 120 and leftMargin -40. It edits the
     * params returned by the delegate, not bannerAdViewLayoutParams, and does nothing when those
     * params are null.
     */
    public void setPosition(final int vx, final int vy) {
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(null != mBanner) {
                    // Read inside the Runnable, so context must be non-null by the time the posted
                    // task runs.
                    final DisplayMetrics dm = context.getResources().getDisplayMetrics();
                    final int h = dm.heightPixels;
                    FrameLayout.LayoutParams layoutParams = mBanner.getAdViewLayoutParams();
                    if (layoutParams != null) {
                        layoutParams.bottomMargin = h - vy;
                        layoutParams.leftMargin = -vx;
                        mBanner.setLayout(layoutParams);
                    }
                }
            }
        });
    }

    /**
     * Changes only bottomMargin, with leftMargin keeping its earlier value; for example,
     * heightPixels 1280 and vy 1000 give a bottomMargin of 280.
     */
    public void setPositionVertical(final int vy) {
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(null != mBanner) {
                    final DisplayMetrics dm = context.getResources().getDisplayMetrics();
                    final int h = dm.heightPixels;
                    FrameLayout.LayoutParams layoutParams = mBanner.getAdViewLayoutParams();
                    if (layoutParams != null) {
                        layoutParams.bottomMargin = h - vy;
                        mBanner.setLayout(layoutParams);
                    }
                }
            }
        });
    }

    /**
     * Changes only the gravity on the stored params; their width, height and any margins stay as
     * they were before the params are pushed to the delegate.
     */
    public synchronized void setLayout(int type) {
        // When onDestroy has already cleared the params, a retained reference rebuilds them here
        // with plain bottom gravity, and the switch then overrides that for any known type.
        if (bannerAdViewLayoutParams == null) {
            bannerAdViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        }

        // An unknown type matches no case and leaves the gravity as it was, yet the params are
        // still pushed to the delegate below.
        switch (type) {
            case LAYOUT_TYPE.kLayoutTopLeft:
                bannerAdViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                break;
            case LAYOUT_TYPE.kLayoutTopCenter:
                bannerAdViewLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                break;
            case LAYOUT_TYPE.kLayoutTopRight:
                bannerAdViewLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
                break;
            case LAYOUT_TYPE.kLayoutCenterLeft:
                bannerAdViewLayoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                break;
            case LAYOUT_TYPE.kLayoutCenter:
                bannerAdViewLayoutParams.gravity = Gravity.CENTER;
                break;
            case LAYOUT_TYPE.kLayoutCenterRight:
                bannerAdViewLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                break;
            case LAYOUT_TYPE.kLayoutBottomLeft:
                bannerAdViewLayoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                break;
            case LAYOUT_TYPE.kLayoutBottomCenter:
                bannerAdViewLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
            case LAYOUT_TYPE.kLayoutBottomRight:
                bannerAdViewLayoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;
        }

        if (null != mBanner) {
            mBanner.setLayout(bannerAdViewLayoutParams);
        }
    }

    /**
     * Unregisters the callbacks first, then clears the params, destroys the delegate and drops the
     * singleton. The next getInstance therefore builds a new object that re-runs init and
     * registers again. Does nothing when no instance exists.
     */
    public static void onDestroy() {
        if (instance != null) {
            if(MkSDK.getInstance().getApplication() != null)
                MkSDK.getInstance().getApplication().unregisterActivityLifecycleCallbacks(instance);
            instance.bannerAdViewLayoutParams = null;

            if (instance.mBanner != null) {
                instance.mBanner.destory();
            }
            instance = null;
        }
    }

    public void setAdsAnalyticsListener(AdsAnalyticsListener analyticsListener) {
        if(null != mBanner) {
            mBanner.setAdsAnalyticsListener(analyticsListener);
        }
    }

    /**
     * This getter and the ones below return null, 0 or false when there is no delegate, so callers
     * cannot tell that case from an unloaded or empty banner.
     */
    public View getAdView() {
        if(mBanner != null) {
            return mBanner.getAdView();
        }
        return null;
    }

    public int getAdViewWidth() {
        if(mBanner != null) {
            return mBanner.getAdViewWidth();
        }
        return 0;
    }

    public int getAdViewHeight() {
        if(mBanner != null) {
            return mBanner.getAdViewHeight();
        }
        return 0;
    }

    public int getRefreshInterval() {
        if(mBanner != null) {
            return mBanner.getRefreshInterval();
        }
        return 0;
    }

    public void setRefreshInterval(int intervalMS) {
        if(mBanner != null) {
            mBanner.setRefreshInterval(intervalMS);
        }
    }

    /**
     * Reports the delegate's isLoad state.
     */
    public boolean isLoaded() {
        if(mBanner != null) {
            return mBanner.isLoad();
        }
        return false;
    }
}
