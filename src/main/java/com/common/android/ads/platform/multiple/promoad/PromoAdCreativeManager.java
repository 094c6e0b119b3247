/*
 * Keeps one PromoAdCreative per key in a concurrent map. The creative is built from JSON by
 * handlePromoAdCreativeJson, and the other methods look it up by key and forward calls to it: the
 * change check, preload, cached-list update and disk save. A repeating pool task refreshes the
 * installed state of every creative. A second map holds per-key lock flags, and a third keeps the
 * last JSON received for each key. Releasing the last creative through releasePromoAdCreative
 * cancels the task and drops the singleton, so the next getInstance builds a new manager with a
 * new task.
 */
package com.common.android.ads.platform.multiple.promoad;

import android.text.TextUtils;

import com.common.android.ads.platform.multiple.videonative.DfpCustomPromo;
import com.common.android.base.BaseInternalManager;
import com.common.android.utils.TLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PromoAdCreativeManager {

    private static String TAG = "PromoAdCreativeManager";
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a
     * half-built object; releasePromoAdCreative sets it back to null.
     */
    private static volatile PromoAdCreativeManager instance;

    private ConcurrentHashMap<String, PromoAdCreative> mPromoAdCreativeMap = null;

    private ConcurrentHashMap<String, String> mCachedPromoAdJson = new ConcurrentHashMap<String, String>();

    private boolean mLoopRunning = false;
    private List<String> mCachedAdUnitIDs = new ArrayList<>();

    /**
     * Flags per key; a key that was never locked counts as unlocked, and unLock stores false
     * instead of removing the entry.
     */
    private ConcurrentHashMap<String, Boolean> mSamePromoAdLock = new ConcurrentHashMap<String, Boolean>();

    private int mCheckCounter = 0;

    private String adRequestReason = "";

    /**
     * 懒加载单例
     */
    public static PromoAdCreativeManager getInstance() {
        // The first check skips the lock once the instance exists; the second check, inside the
        // lock, stops two racing threads from each building a manager.
        if (instance == null) {
            synchronized (PromoAdCreativeManager.class) {
                if (instance == null) {
                    instance = new PromoAdCreativeManager();
                }
            }
        }
        return instance;
    }

    private PromoAdCreativeManager() {
        init();
    }

    ScheduledFuture<?> mScheduledFuture = null;

    /**
     * The check first runs after 10 seconds and then every 10 seconds; the future is kept so
     * releaseAll can cancel it.
     */
    private void init() {
        mPromoAdCreativeMap = new ConcurrentHashMap<>();
        mLoopRunning = true;
        mScheduledFuture = BaseInternalManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(
                this::updateAppInstalledState, 10, 10, TimeUnit.SECONDS); // a promoted app installed meanwhile is no longer offered
    }

    public String getAdRequestReason() {
        return adRequestReason;
    }

    public void setAdRequestReason(String adRequestReason) {
        this.adRequestReason = adRequestReason;
    }

    public void lock(String uniqueKey) {
        // Empty or null keys are ignored, so they can never become locked.
        if (TextUtils.isEmpty(uniqueKey)) return;
        mSamePromoAdLock.put(uniqueKey, true);
    }

    public void unLock(String uniqueKey) {
        if (TextUtils.isEmpty(uniqueKey)) return;
        mSamePromoAdLock.put(uniqueKey, false);
    }

    public boolean isLocked(String uniqueKey) {
        if (TextUtils.isEmpty(uniqueKey)) return false;
        if (mSamePromoAdLock.containsKey(uniqueKey)) {
            return mSamePromoAdLock.get(uniqueKey);
        }
        return false;
    }

    /**
     * True only when a creative exists for the key and its assets are available; an unknown key
     * gives false.
     */
    public boolean canCancelNewRequestById(String uniqueKey) {
        PromoAdCreative promoAdCreative = getPromoAdCreativeByKey(uniqueKey);
        if (promoAdCreative != null) {
            return promoAdCreative.isAdAssetsAvailable();
        }
        return false;
    }

    /**
     * Runs on the pool thread while other threads may add or remove keys; the concurrent key set
     * tolerates this, but an entry can vanish between reading the key and get, hence the null
     * check.
     */
    private void updateAppInstalledState() {
        if (mPromoAdCreativeMap != null) {
            Set<String> keys = mPromoAdCreativeMap.keySet();
            for (String adUnit : keys) {
                PromoAdCreative promoAdCreative = mPromoAdCreativeMap.get(adUnit);
                if (promoAdCreative != null) {
                    promoAdCreative.updateAppInstalledState();
                }
            }
        }
    }

    /**
     * Synchronized so two calls for the same key cannot each build a creative and overwrite one
     * another.
     */
    synchronized public void handlePromoAdCreativeJson(String uniqueID, String uniqueKey, String json, PromoAdStateListener promoAdStateListener) {
        if (TextUtils.isEmpty(uniqueKey) || TextUtils.isEmpty(json)) {
            TLog.e(TAG, "handlePromoAdCreativeJson: parameters contains null object");
            return;
        }
        PromoAdCreative promoAdCreative = getPromoAdCreativeByKey(uniqueKey);
        // An existing creative is reused and not re-initialised from the new JSON, yet that JSON
        // still replaces the cached copy below.
        if (promoAdCreative == null) {
            promoAdCreative = new PromoAdCreative();
            promoAdCreative.initDataFromJson(uniqueID, json, uniqueKey);
        }
        // Runs on every call, so each caller's listener is attached to the shared creative for
        // this key.
        promoAdCreative.addPromoAdStateListener(promoAdStateListener);
        TLog.i(TAG, "handlePromoAdCreativeJson," + "PromoAdCreative OBJ:" + promoAdCreative.toString() + "\n,key = " + uniqueKey);
        mPromoAdCreativeMap.put(uniqueKey, promoAdCreative);
        mCachedPromoAdJson.put(uniqueKey,json);
    }

    public String getPromoAdJson(String uniqueKey){
        return mCachedPromoAdJson.get(uniqueKey);
    }

    public void notifyUpdatePromoAdCreativeByKey(String uniqueKey, String mTrigger) {
        if (mPromoAdCreativeMap != null) {
            PromoAdCreative promoAdCreative = mPromoAdCreativeMap.get(uniqueKey);
            if (promoAdCreative != null) {
                TLog.i(TAG, "mTrigger :" + "notifyUpdatePromoAdCreativeByKey," + "PromoAdCreative OBJ:" + promoAdCreative + "\n,key = " + uniqueKey);
                promoAdCreative.checkCurrentPromoAdIsChanged(mTrigger);
            }
        }
    }

    public void notifyUpdatePromoAdCreativeToPreload(String uniqueKey, String mTrigger) {
        if (mPromoAdCreativeMap != null) {
            PromoAdCreative promoAdCreative = mPromoAdCreativeMap.get(uniqueKey);
            if (promoAdCreative != null) {
                promoAdCreative.updatePreloadAds();
            }
        }
    }

    public void updateCachedData(String uniqueKey, DfpCustomPromo dfpCustomPromo) {
        if (mPromoAdCreativeMap != null) {
            PromoAdCreative promoAdCreative = mPromoAdCreativeMap.get(uniqueKey);
            if (promoAdCreative != null) {
                promoAdCreative.updateCachedList(dfpCustomPromo);
            }
        }
    }

    public void saveCacheDataRightNow(String uniqueKey, DfpCustomPromo dfpCustomPromo){
        if (mPromoAdCreativeMap != null) {
            PromoAdCreative promoAdCreative = mPromoAdCreativeMap.get(uniqueKey);
            if (promoAdCreative != null) {
                promoAdCreative.cacheJsonInfoToDisk(dfpCustomPromo,true);
            }
        }
    }

    public PromoAdCreative getPromoAdCreativeByKey(String uniqueKey) {
        if (mPromoAdCreativeMap != null) {
            PromoAdCreative promoAdCreative = mPromoAdCreativeMap.get(uniqueKey);
            if (promoAdCreative != null) {
                TLog.i(TAG, "getPromoAdCreativeByKey," + "PromoAdCreative OBJ:" + promoAdCreative.toString() + "\n,key = " + uniqueKey);
                return promoAdCreative;
            }
        }
        return null;
    }

    public DfpCustomPromo getCurrentDfpCustomPromoByKey(String uniqueKey) {
        if (mPromoAdCreativeMap != null) {
            PromoAdCreative promoAdCreative = mPromoAdCreativeMap.get(uniqueKey);
            if(promoAdCreative!=null) {
                return promoAdCreative.getCurrentDfpCustomPromo();
            }
        }
        return null;
    }

    /**
     * Static so releasing never creates a manager; with no instance it does nothing.
     */
    public static void releasePromoAdCreative(String uniqueKey) {
        if (instance != null) {
            if(instance.mPromoAdCreativeMap!=null) {
                PromoAdCreative promoAdCreative = instance.mPromoAdCreativeMap.get(uniqueKey);
                if (promoAdCreative != null) {
                    promoAdCreative.release();
                    // The two-argument remove deletes the entry only if the key still maps to this
                    // same object.
                    instance.mPromoAdCreativeMap.remove(uniqueKey, promoAdCreative);
                }
                // For example, with keys A and B held, releasing A leaves B and the manager stays;
                // releasing B empties the map, cancels the task and clears the singleton.
                if (instance.mPromoAdCreativeMap.isEmpty()) {
                    //如果已经为空，那么就顺带释放所有资源
                    instance.releaseAll();
                    instance = null;
                }
            }
        }
    }

    public void releaseAll() {
        if (mPromoAdCreativeMap != null) {
            mPromoAdCreativeMap.clear();
        }
        mLoopRunning = false;
        if (mScheduledFuture != null) {
            // False lets a check already running finish but stops any further runs.
            mScheduledFuture.cancel(false);
        }
    }
}
