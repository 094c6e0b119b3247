/*
 * Starts the Vungle ad SDK and passes its outcome to the shared initializer base. It follows the
 * same steps as the Mintegral initializer but needs only an app id. A blank id throws. An SDK that
 * is already initialized or initializing is answered at once through the listener. Otherwise
 * Vungle.init runs on the UI thread after a two-second wait on a worker thread. The static flag
 * set by startWaitingAdMediationSDKInit suppresses that run until endWaitingAdMediationSDKInit
 * settles the state.
 */
package com.common.android.mkvungleplugin;

import android.content.Context;
import android.text.TextUtils;

import com.common.android.base.BaseInternalManager;
import com.common.android.base.MkAdSdkInitializer;
import com.common.android.base.application.BaseApplication;
import com.common.android.base.callback.SDKInitializeListener;
import com.vungle.warren.InitCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

public class MkVungleSdkInitializer extends MkAdSdkInitializer {
    private static final String TAG = "MkVungleSdkInitializer";
    boolean bPreCreated = false;
    private static MkVungleSdkInitializer instance = null;

    public static MkVungleSdkInitializer getInstance() {
        if (instance == null) {
            synchronized (MkVungleSdkInitializer.class) {
                if (instance == null) {
                    instance = new MkVungleSdkInitializer();
                }
            }
        }
        return instance;
    }

    public static void destory() {
        instance = null;
    }

    /**
     * Shared across instances; while true, init only caches the listener and starts nothing.
     */
    protected static boolean sdkInited = false;

    public void init(Context context, String appId, SDKInitializeListener listener) {
        if (TextUtils.isEmpty(appId)) {
            throw new RuntimeException(new Throwable("Vungle sdk initialized failed, app id is necessary!!"));
        }
        if (isSdkInitialized(getSDKName())) {
            if (listener != null) {
                listener.onSDKInitSuccess();
            }
            return;
        }
        // Cached before the in-progress check, so callers that arrive mid-initialization are still
        // recorded.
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
            // The sleep happens on a new worker thread, so the calling thread is never held for
            // the two seconds.
            BaseInternalManager.getInstance().runOnNewSubThread(() -> {
                try {
                    Thread.sleep(2000);
                    BaseApplication.runOnUiThread(() -> {
                        Vungle.init(appId, context, new InitCallback() {
                            @Override
                            public void onSuccess() {
                                doSDKInitializeSuccess(getSDKName());
                            }

                            @Override
                            public void onError(VungleException e) {
                                doSDKInitializeFail(getSDKName(), e.getMessage());
                            }

                            // Auto-cache notices are ignored; only onSuccess and onError change
                            // the initialization state.
                            @Override
                            public void onAutoCacheAdAvailable(String placementId) {

                            }
                        });
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupted sleep is reported as a failure with the exception's message.
                    doSDKInitializeFail(getSDKName(), e.getMessage());
                }
            });
        }
    }

    @Override
    public void startWaitingAdMediationSDKInit() {
        // Keeps init from starting Vungle itself while the mediation SDK initializes.
        sdkInited = true;
        onPreCreated();
    }

    @Override
    public void endWaitingAdMediationSDKInit() {
        // Unlike the Mintegral version, this checks only Vungle's own flag; if that flag is false,
        // sdkInited is cleared so a later init call can run.
        if (Vungle.isInitialized()) {
            MkVungleSdkInitializer.getInstance().doSDKInitializeSuccess(getSDKName());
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
        return "VUNGLE-";
    }
}
