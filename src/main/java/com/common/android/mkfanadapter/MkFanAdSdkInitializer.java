/*
 * Starts the Facebook Audience Network SDK through a lazily created singleton and reports the
 * outcome to listeners kept by MkAdSdkInitializer. init answers at once when the SDK is already
 * marked initialized or initializing. Otherwise it caches the listener, sets the static sdkInited
 * flag and records status 1, then after a two-second wait on a worker thread starts the SDK on the
 * UI thread. The two waiting methods let a mediation layer hold back that start and later release
 * it.
 */
package com.common.android.mkfanadapter;

import android.app.Activity;

import com.common.android.base.BaseInternalManager;
import com.common.android.base.MkAdSdkInitializer;
import com.common.android.base.application.BaseApplication;
import com.common.android.base.callback.SDKInitializeListener;
import com.common.android.utils.CustomActivityManager;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;

public class MkFanAdSdkInitializer extends MkAdSdkInitializer {

    private static final String TAG = "MkFanAdSdkInitializer";
    /**
     * Static, so it survives destory(). While it is true, init caches listeners but starts nothing
     * new, until endWaitingAdMediationSDKInit clears it.
     */
    protected static boolean sdkInited = false;

    private static MkFanAdSdkInitializer instance = null;

    public static MkFanAdSdkInitializer getInstance() {
        if (instance == null) {
            synchronized (MkFanAdSdkInitializer.class) {
                if (instance == null) {
                    instance = new MkFanAdSdkInitializer();
                }
            }
        }
        return instance;
    }

    /**
     * Only drops the singleton, so the next getInstance builds a fresh object. sdkInited is static
     * and keeps its value.
     */
    public static void destory() {
        instance = null;
    }

    public void init(Activity activity, final SDKInitializeListener listener) {

        if (isSdkInitialized(getSDKName())) {
            if (listener != null) {
                listener.onSDKInitSuccess();
            }
            return;
        }

        // The listener is cached before the initializing check, so callers that arrive while a
        // start is under way are kept as well.
        cacheSDKInitializeListeners(listener);

        if (isSdkInitializing(getSDKName())) {
            if (listener != null) {
                listener.onSDKInitializing();
            }
            return;
        }

        if (!sdkInited) {
            sdkInited = true;
            initializationStatus.put(getSDKName(), 1);

            BaseInternalManager.getInstance().runOnNewSubThread(() -> {
                try {
                    // Waits two seconds off the caller's thread. An interrupt here skips the start
                    // and reports failure with the exception message.
                    Thread.sleep(2 * 1000);

                    BaseApplication.runOnUiThread(() -> {

                        // If the SDK was already started elsewhere, success is reported without
                        // calling initialize again.
                        if (AudienceNetworkAds.isInitialized(activity)) {
                            MkFanAdSdkInitializer.getInstance().doSDKInitializeSuccess(getSDKName());
                            return;
                        }

                        if (com.facebook.ads.BuildConfig.DEBUG) {
                            AdSettings.turnOnSDKDebugger(activity);
                        }

                        AudienceNetworkAds
                                .buildInitSettings(activity)
                                .withInitListener((AudienceNetworkAds.InitResult result) -> {
                                    MkFanAdSdkInitializer.getInstance().doSDKInitializeSuccess(getSDKName());
                                })
                                .initialize();
                    });

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    MkFanAdSdkInitializer.getInstance().doSDKInitializeFail(getSDKName(), e.getMessage());
                }
            });

        }
    }

    @Override
    public void startWaitingAdMediationSDKInit() {
        sdkInited = true;
    }

    @Override
    public void endWaitingAdMediationSDKInit() {
        Activity activity = CustomActivityManager.getInstance().getMainActivity();
        // Needs the main activity. With no activity, or with the SDK not yet initialized, the flag
        // is cleared so a later init can start it.
        if (activity != null && AudienceNetworkAds.isInitialized(activity)) {
            MkFanAdSdkInitializer.getInstance().doSDKInitializeSuccess(getSDKName());
        } else {
            sdkInited = false;
        }
    }

    @Override
    public void onPreCreated() {

    }

    @Override
    public String getSDKName() {
        return "FAN-";
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

}
