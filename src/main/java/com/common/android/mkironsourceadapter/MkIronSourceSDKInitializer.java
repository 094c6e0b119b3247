/*
 * Starts the IronSource SDK at most once through a lazily created singleton, and passes pause and
 * resume on to it. init answers at once if the SDK is already initialized or initializing.
 * Otherwise it caches the listener, records the SDK as initializing and, after a two-second sleep
 * on a new thread, configures and initializes IronSource on the UI thread before reporting
 * success. The static sdkInited flag is shared with startWaitingAdMediationSDKInit. That method
 * sets it so later init calls start nothing, and endWaitingAdMediationSDKInit then reports success
 * without IronSource.init.
 */
package com.common.android.mkironsourceadapter;

import android.app.Activity;
import android.text.TextUtils;

import com.common.android.base.AdDFF;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.MkAdSdkInitializer;
import com.common.android.base.application.BaseApplication;
import com.common.android.base.callback.SDKInitializeListener;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;

public class MkIronSourceSDKInitializer extends MkAdSdkInitializer {

    private static final String TAG = "MkIronSourceSdkInitializer";
    /**
     * Set once startup has begun, by init or by startWaitingAdMediationSDKInit. destory does not
     * clear it.
     */
    protected static boolean sdkInited = false;
    public static boolean INIT_LOCK = true;

    private MkIronSourceSDKInitializer() {
    }

    private static MkIronSourceSDKInitializer instance = null;

    /**
     * The second null check inside the lock keeps two threads that both saw null from each
     * building an instance.
     */
    public static MkIronSourceSDKInitializer getInstance() {
        if (instance == null) {
            synchronized (MkIronSourceSDKInitializer.class) {
                if (instance == null) {
                    instance = new MkIronSourceSDKInitializer();
                }
            }
        }
        return instance;
    }

    /**
     * Unregisters the current instance from application lifecycle callbacks when an application
     * exists, then drops it so the next getInstance builds a new one.
     */
    public static void destory() {
        if (instance != null) {

            if (CustomActivityManager.getInstance().getApplication() != null) {
                CustomActivityManager.getInstance().getApplication().unregisterActivityLifecycleCallbacks(getInstance());
            }

            instance = null;
        }
    }

    public void init(Activity activity, String appId, SDKInitializeListener listener) {
        if (TextUtils.isEmpty(appId)) {
            throw new RuntimeException("IronSource Ads SDK initialize need app id  and zoneId");
        }

        // A caller arriving after success is answered at once, and its listener is not cached.
        if (isSdkInitialized(getSDKName())) {
            if (listener != null) {
                listener.onSDKInitSuccess();
            }
            return;
        }

        // Cached before the initializing check, so a caller arriving during startup is kept for
        // the pending result.
        cacheSDKInitializeListeners(listener);

        if (isSdkInitializing(getSDKName())) {
            if (listener != null) {
                listener.onSDKInitializing();
            }
            return;
        }

        // Only the first call that reaches here starts the SDK, and none does after
        // startWaitingAdMediationSDKInit has run.
        if (!sdkInited) {
            sdkInited = true;
            initializationStatus.put(getSDKName(), 1);

            BaseInternalManager.getInstance().runOnNewSubThread(() -> {
                try {
                    Thread.sleep(2 * 1000);
                    BaseApplication.runOnUiThread(() -> {
                        //Dynamic user id
                        IronSource.setUserId(IronSource.getAdvertiserId(activity));
                        //Network Connectivity Status
                        IronSource.shouldTrackNetworkState(activity, true);

                        // Both metadata keys are set before IronSource.init, so they are in place
                        // when the SDK starts.
                        if (AdDFF.getInstance().getTagForChildDirectedTreatment() == AdDFF.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE) {
                            IronSource.setMetaData("is_child_directed", "true");
                            IronSource.setMetaData("do_not_sell", "true");
                        }
                        IronSource.init(activity, appId);

                        // perform Gradle integration validation
                        if (AppUtils.isDebug()) {
                            IntegrationHelper.validateIntegration(activity);
                        }
                        // Success is reported on the UI thread as soon as IronSource.init returns.
                        getInstance().doSDKInitializeSuccess(getInstance().getSDKName());
                    });

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Only an interrupted sleep reports failure here, because exceptions inside
                    // the UI-thread block are outside this try.
                    getInstance().doSDKInitializeFail(getInstance().getSDKName(), e.getMessage());
                }
            });
        }
    }

    @Override
    public void onPause() {
        // Both lifecycle hooks act only on the main activity and do nothing when there is none.
        Activity activity = CustomActivityManager.getInstance().getMainActivity();
        if (activity != null) {
            IronSource.onPause(activity);
            TLog.d(TAG, "IronSource paused");
        }
    }

    @Override
    public void onResume() {
        Activity activity = CustomActivityManager.getInstance().getMainActivity();
        if (activity != null) {
            IronSource.onResume(activity);

            TLog.d(TAG, "IronSource resume");
        }
    }

    @Override
    public void startWaitingAdMediationSDKInit() {
        sdkInited = true;
    }

    @Override
    public void endWaitingAdMediationSDKInit() {
        getInstance().doSDKInitializeSuccess(getSDKName());
    }

    @Override
    public void onPreCreated() {

    }

    @Override
    public String getSDKName() {
        // Serves as the key for the status map and the success and failure calls, so every use
        // must see the same string.
        return "IRONSOURCE-";
    }
}
