/*
 * Starts the Mintegral ad SDK and passes the result to the shared initializer base. init needs
 * both an id and a key. It answers at once if the base already reports success or a run in
 * progress. Otherwise it marks the SDK as initializing and, after a two-second wait on a worker
 * thread, calls MBridgeSDKManager on the UI thread. While a mediation SDK handles startup, the
 * static flag blocks init's own run until endWaitingAdMediationSDKInit reports success or clears
 * it.
 */
package com.common.android.mkmintegralplugin;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.common.android.base.BaseInternalManager;
import com.common.android.base.MkAdSdkInitializer;
import com.common.android.base.application.BaseApplication;
import com.common.android.base.callback.SDKInitializeListener;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;

public class MkMintegralSdkInitializer extends MkAdSdkInitializer {
    private static final String TAG = "MkMintegralSdkInitializer";
    /**
     * Set by the first onPreCreated call; any later call returns early.
     */
    boolean bPreCreated = false;
    private static MkMintegralSdkInitializer instance = null;

    public static MkMintegralSdkInitializer getInstance() {
        if (instance == null) {
            synchronized (MkMintegralSdkInitializer.class) {
                if (instance == null) {
                    instance = new MkMintegralSdkInitializer();
                }
            }
        }
        return instance;
    }

    public static void destory() {
        instance = null;
    }

    /**
     * Static, so all instances share it; while true, init caches listeners but starts no new
     * native run.
     */
    protected static boolean sdkInited = false;

    public void init(Context context, String appId, String appKey, SDKInitializeListener listener) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            throw new RuntimeException(new Throwable("Mintegral sdk initialized failed, app id and app key are both necessary!!"));
        }
        if (isSdkInitialized(getSDKName())) {
            if (listener != null) {
                listener.onSDKInitSuccess();
            }
            return;
        }
        // Cached before the in-progress check, so the listener is kept even when the call returns
        // early below.
        cacheSDKInitializeListeners(listener);

        // 如果正在初始化中，直接返回
        if(isSdkInitializing(getSDKName())){
            if (listener != null) {
                listener.onSDKInitializing();
            }
            return;
        }

        if (!sdkInited) {
            sdkInited = true;
            // 1 marks the SDK as initializing
            this.initializationStatus.put(getSDKName(), 1);
            // init returns without blocking: the wait happens off the main thread and only the
            // native call is posted to the UI thread.
            BaseInternalManager.getInstance().runOnNewSubThread(() -> {
                try {
                    Thread.sleep(2000);
                    BaseApplication.runOnUiThread(() -> {
                        // The key goes before the id, the reverse of init's parameter order, and
                        // AppUtils.isDebug() supplies the debug flag.
                        MBridgeSDKManager.getInstance().initialize(context, appKey, appId, AppUtils.isDebug(), null,
                                new MBridgeSDKManager.MBridgeSDKInitializeListener() {
                            @Override
                            public void onInitializeSuccess(String appKey, String appId) {
                                doSDKInitializeSuccess(getSDKName());
                            }

                            @Override
                            public void onInitializeFailure(String errorMsg) {
                                doSDKInitializeFail(getSDKName(), errorMsg);
                            }
                        });
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupted wait counts as a failed initialization and carries the
                    // exception message.
                    doSDKInitializeFail(getSDKName(), e.getMessage());
                }
            });
        }
    }

    @Override
    public void startWaitingAdMediationSDKInit() {
        // Raising the flag here stops init from starting its own native run while the mediation
        // SDK starts up.
        sdkInited = true;
        onPreCreated();
    }

    @Override
    public void endWaitingAdMediationSDKInit() {
        Activity activity = CustomActivityManager.getInstance().getMainActivity();

        // Success is reported only when a main activity exists and the manager is in
        // SDK_STATE_INITIALIZE_SUCCESS; otherwise the flag is cleared so a later init call can
        // start a fresh run.
        if (activity != null && MBridgeSDKManager.getInstance().getCurrentState() == MBridgeSDKManager.MBridgeSDKInitializeState.SDK_STATE_INITIALIZE_SUCCESS) {
            MkMintegralSdkInitializer.getInstance().doSDKInitializeSuccess(getSDKName());
        } else {
            sdkInited = false;
        }
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onPreCreated() {
        if (bPreCreated) {
            return;
        }
        bPreCreated = true;
    }

    @Override
    public String getSDKName() {
        // Key for this SDK in the base's status map and in the success and fail reports.
        return "MINTEGRAL-";
    }
}
