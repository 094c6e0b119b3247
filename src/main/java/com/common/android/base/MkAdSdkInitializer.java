/*
 * Base for ad SDK initializers. It keeps a status per SDK name in a map shared by every
 * initializer (1 while initializing, 2 once initialized, no entry otherwise). It queues listeners
 * that wait on an initialization and answers each of them once on success or failure. It also
 * registers itself for activity lifecycle callbacks, so the main activity's resume and pause reach
 * the subclass's onResume and onPause.
 */
package com.common.android.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.common.android.base.callback.SDKInitializeListener;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the ad network SDK initializers: keeps each SDK's state (1 initializing, 2 initialized),
 * answers the listeners cached while it initializes, and passes the main activity's resume/pause on.
 */
public abstract class MkAdSdkInitializer implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "MkAdSdkInitializer";
    /**
     * Static, so every subclass reads and writes the same map, keyed by SDK name. A
     * ConcurrentHashMap lets SDK callbacks on other threads update it.
     */
    protected static ConcurrentHashMap<String, Integer> initializationStatus = new ConcurrentHashMap<>();

    private final CopyOnWriteArrayList<SDKInitializeListener> mSDKInitializeListeners = new CopyOnWriteArrayList<>();

    /**
     * Registration happens only here, and only when CustomActivityManager already holds the
     * Application. An initializer built before that never gets lifecycle callbacks.
     */
    protected MkAdSdkInitializer() {
        Application application = CustomActivityManager.getInstance().getApplication();
        if (application != null) {
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    public boolean isSdkInitialized(String sdkName) {
        Integer status = initializationStatus.get(sdkName);
        // The Integer is compared as an int. For example, no entry gives false, 1 gives false, and
        // 2 gives true.
        return status != null && status == 2;
    }

    public boolean isSdkInitializing(String sdkName) {
        Integer status = initializationStatus.get(sdkName);
        return status != null && status == 1;
    }

    public void cacheSDKInitializeListeners(SDKInitializeListener listener) {
        // Null and duplicate listeners are ignored, so a plugin that asks twice while the SDK is
        // initializing is answered only once.
        if (listener != null && !mSDKInitializeListeners.contains(listener)) {
            mSDKInitializeListeners.add(listener);
        }
    }

    public void doSDKInitializeSuccess(String sdkName) {
        TLog.d(TAG, sdkName + " initialized");
        initializationStatus.put(sdkName, 2);
        // Each listener is removed before it is called, so it hears one result only. The
        // CopyOnWriteArrayList iterates a snapshot, so removing entries inside the loop does not
        // throw, and a listener added during the loop waits for the next result.
        for (SDKInitializeListener listener : mSDKInitializeListeners) {
            mSDKInitializeListeners.remove(listener);
            listener.onSDKInitSuccess();
        }
    }

    public void doSDKInitializeFail(String sdkName, String error) {
        TLog.e(TAG, sdkName + " failed to initialize: " + error);
        // The entry is dropped rather than set to a failure code, so afterwards isSdkInitialized
        // and isSdkInitializing both answer false.
        initializationStatus.remove(sdkName);
        for (SDKInitializeListener listener : mSDKInitializeListeners) {
            mSDKInitializeListeners.remove(listener);
            listener.onSDKInitFailed(error);
        }
    }

    public abstract void onPreCreated();

    public abstract void startWaitingAdMediationSDKInit();

    public abstract void endWaitingAdMediationSDKInit();

    public abstract void onResume();

    public abstract void onPause();

    public abstract String getSDKName();

    @Override
    public void onActivityResumed(Activity activity) {
        // Only the activity that CustomActivityManager judges to be the main one drives onResume
        // and onPause. Callbacks from other activities are ignored.
        if (CustomActivityManager.getInstance().isMainActivity(activity)) {
            onResume();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (CustomActivityManager.getInstance().isMainActivity(activity)) {
            onPause();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
