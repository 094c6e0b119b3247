/*
 * Singleton holder for rectangle ads built on BaseRect, which registers itself as its own rect
 * view lifecycle callback. It keeps lists of rect ads, ad views, and showing and previously shown
 * rects. It can also run a background thread that posts a visibility-check message to the reload
 * handler each second while bChecking is true. A one-shot timer posts a refresh message after a
 * given delay. Most overridden entry points have empty bodies, and getAdViews hands out the shared
 * mAdViews list.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.BaseRect;
import com.common.android.utils.TLog;
import com.didiglobal.booster.instrument.ShadowThread;
import com.didiglobal.booster.instrument.ShadowTimer;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MkMultipleRects extends BaseRect implements BaseRect.RectViewLifecycleCallback {
    private static MkMultipleRects instance = null;
    private static String TAG = "MkMultipleRects";
    private List<MkRectAd> mContainer = new ArrayList<MkRectAd>();
    private long mTimeCounter = 0;
    private int mTurnInterval = 15;
    /**
     * Message code the visibility thread sends to mReloadHandler.
     */
    private final int MSG_CHECK_VISIABLE = 0x00020000;
    /**
     * Message code the refresh timer sends to mReloadHandler.
     */
    private static final int MSG_REFRESH = 0x00020001;
    private Timer mCheckTurnTimer;
    private Handler mHandler;
    /**
     * -1 means no index has been chosen; getAdView replaces it with getInitIndex(), which also
     * returns -1.
     */
    private int mLastBannerIndex = -1;
    private boolean needAutoShow = false;
    private boolean bInited = false;
    private List<View> mAdViews = new ArrayList<View>();
    private List<MkRectAd> mShowingRects= new ArrayList<MkRectAd>();
    private List<MkRectAd> mPreviousItemShowedRects= new ArrayList<MkRectAd>();
    /**
     * Default refresh delay in milliseconds.
     */
    protected int mRefreshInterval = 10 * 1000; //10s
    private Timer mRefreshTimer = null;
    private Thread mCheckVisiableThread = null;
    /**
     * Starts true; the visibility thread's loop ends only when this becomes false.
     */
    private boolean bChecking = true;
    ViewGroup mCurrentParent = null;

    /**
     * Registers this instance as the rect view lifecycle callback.
     */
    protected MkMultipleRects() {
        setRectViewLifecycleCallback(this);
    }

    @Deprecated
    protected MkMultipleRects(Context context) {
        super(context);
        setRectViewLifecycleCallback(this);
    }//end of Constructor

    /**
     * Creates the instance without locking, sharing the static field with getInstance().
     */
    @Deprecated
    public static MkMultipleRects getInstance(Context context) {
        if (instance == null) {
            instance = new MkMultipleRects(context);
        }
        return instance;
    }

    /**
     * Checks again inside the class lock so that two threads arriving together do not both build
     * an instance.
     */
    public static MkMultipleRects getInstance() {
        if (instance == null) {
            synchronized (MkMultipleRects.class) {
                if (instance == null) {
                    instance = new MkMultipleRects();
                }
            } // end of synchronized //
        } // end of instance ==null

        return instance;
    } // end of getInstance //

    /**
     * Creates and starts the thread only once, while mCheckVisiableThread is null.
     */
    private void initCheckVisiableThread() {
        if (mCheckVisiableThread == null) {
            mCheckVisiableThread = new ShadowThread(new Runnable() {
                @Override
                public void run() {
                    // post a visibility check every second while checking is enabled
                    while (bChecking) {
                        if (mReloadHandler != null) {
                            mReloadHandler.sendEmptyMessage(MSG_CHECK_VISIABLE);
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, "\u200bcom.common.android.ads.platform.multiple.MkMultipleRects");
            // The name is set before start() so that the running thread carries it.
            ShadowThread.setThreadName(mCheckVisiableThread, "\u200bcom.common.android.ads.platform.multiple.MkMultipleRects").start();
        }
    }

    private int getAdsCount() {
        return mContainer.size();
    }

    @Override
    public void setAdsListener(AdsListener listener) {
        super.setAdsListener(listener);
    }

    /**
     * Only clears the singleton, so the next getInstance() builds a new object.
     */
    @Override
    public void destory() {
        instance = null;
    }


    private boolean isContainerListAviable() {
        return mContainer != null && !mContainer.isEmpty();
    }

    private boolean isContainedInList(List<MkRectAd> targetList, MkRectAd itemAd) {
        return targetList.contains(itemAd);
    }

    /**
     * Compares only the sizes of the two lists, so two empty lists count as all shown.
     */
    private boolean isAllAdsHasShowed() {
        return mShowingRects.size() == mContainer.size();
    }


    @Override
    public void setLayout(FrameLayout.LayoutParams adLayoutParams) {
    }

    @Override
    public void onRectViewDestory(Activity activity) {

    }

    @Override
    public void onRectViewPause(Activity activity) {

    }

    @Override
    public void onRectViewResume(Activity activity) {
    }

    @Override
    protected void initBanner() {

    }

    @Override
    public synchronized void showAdIn(int gravity, int offsetDpi, ViewGroup viewContainer) {

    }


    private int getInitIndex() {
        return -1;
    }

    /**
     * Returns null on every call; the first call sets mLastBannerIndex from getInitIndex().
     */
    @Deprecated
    @Override
    public View getAdView() {
        if (mLastBannerIndex < 0) {
            mLastBannerIndex = getInitIndex();
        }
        MkRectAd ad = getNextRect(mLastBannerIndex);
        return null;
    }

    /**
     * Returns the shared list whatever numberToLoad is.
     */
    @Override
    public List<View> getAdViews(int numberToLoad) {
        return mAdViews;
    }

    @Deprecated
    private MkRectAd getNextRect(int curIndex) {
        return null;
    }//end of getNextRect

    @Override
    public void recoveryRequests() {

    }


    @Override
    public void interruptRequests() {

    }

    @Override
    public void preload() {

    }


    @Override
    public boolean isLoad() {
        return super.isLoad();
    }

    @Override
    public void handleRecycle(RecyclerView.ViewHolder holder) {

    }


    private void initReloadHandler() {
    }


    @Override
    public void remove() {

    }

    /**
     * Sets the field to null after cancelling so that resetRefreshTimer always builds a new timer.
     */
    protected synchronized void cancelRefreshTimer() {
        if (mRefreshTimer != null) {
            mRefreshTimer.purge();
            mRefreshTimer.cancel();
            mRefreshTimer = null;
        }
    }

    /**
     * Cancels any pending refresh before scheduling a single new one; the log uses integer
     * division, so 10000 ms shows as "10 s" and 1500 ms as "1 s".
     */
    protected synchronized void resetRefreshTimer(int timeDelay) {
        cancelRefreshTimer();
        TLog.d(TAG, "will try to refresh all ads after " + timeDelay / 1000 + " s");
        mRefreshTimer = new ShadowTimer("\u200bcom.common.android.ads.platform.multiple.MkMultipleRects");
        mRefreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Reads mReloadHandler when the timer fires, not when it is scheduled.
                mReloadHandler.sendEmptyMessage(MSG_REFRESH);
            }
        }, timeDelay);
    }

    /**
     * Leaves mReloadHandler null, and the visibility thread checks for null before posting to it.
     */
    private void releaseHandler() {
        if (mReloadHandler != null) {
            mReloadHandler.removeCallbacksAndMessages(MSG_REFRESH);
            mReloadHandler = null;
        }
    }

    private void addToShowingList(MkRectAd rect) {

    }//end of addToShowingList

    private void addToPreviousItemShowedList(MkRectAd rect) {

    }//end of addToPreviousItemShowedList

    private int getAvailableAdsCount() {
        return 0;
    }//end of getAvailableAdsCount()

    private List<MkRectAd> getAvailableList() {
        return null;
    }//end of getAvailableList

    private void initBannerIds() {

    }//end of initBannerIds


    private List<View> getAviableAdViews(int offsetDpi) {
        return null;
    }


}
