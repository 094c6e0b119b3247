/*
 * Starts the Fyber Marketplace SDK through a lazily created singleton, using the same flow as the
 * other ad SDK initializers. init rejects an empty app id and answers at once if the SDK is
 * already initialized or initializing. Otherwise it caches the listener, sets the static sdkInited
 * flag, records status 1 and schedules the start. The start runs on the UI thread after a
 * two-second wait on a worker thread, and Fyber's status callback decides between success and
 * failure. The two waiting methods hold back and release that start for a mediation layer.
 */
package com.common.android.mkfyberplugin;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.common.android.base.BaseInternalManager;
import com.common.android.base.MkAdSdkInitializer;
import com.common.android.base.application.BaseApplication;
import com.common.android.base.callback.SDKInitializeListener;
import com.common.android.utils.AppUtils;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener;

public class MkFyberSdkInitializer extends MkAdSdkInitializer {

    private static final String TAG = "MkFyberSdkInitializer";
    protected static boolean sdkInited = false;

    private static MkFyberSdkInitializer instance = null;

    public static MkFyberSdkInitializer getInstance() {
        if (instance == null) {
            synchronized (MkFyberSdkInitializer.class) {
                if (instance == null) {
                    instance = new MkFyberSdkInitializer();
                }
            }
        }
        return instance;
    }

    public static void destory() {
        instance = null;
    }

    public void init(final Context context, final String appId, final SDKInitializeListener listener) {
        if(TextUtils.isEmpty(appId)) {
            // Thrown before any status check or listener caching, so a missing id fails even when
            // the SDK is already up.
            throw new RuntimeException(new Throwable("Fyber sdk initialized failed, app id is necessary!!"));
        }

        if (isSdkInitialized(getSDKName())) {
            if (listener != null) {
                listener.onSDKInitSuccess();
            }
            return;
        }

        cacheSDKInitializeListeners(listener);

        if (isSdkInitializing(getSDKName())) {
            if (listener != null) {
                listener.onSDKInitializing();
            }
            return;
        }

        // False at first or after endWaitingAdMediationSDKInit finds the SDK not initialized.
        // While it is true, init only caches the listener.
        if (!sdkInited) {
            sdkInited = true;
            initializationStatus.put(getSDKName(), 1);

            BaseInternalManager.getInstance().runOnNewSubThread(() -> {
                try {
                    Thread.sleep(2 * 1000);

                    BaseApplication.runOnUiThread(() -> {
                        InneractiveAdManager.initialize(context,appId, new OnFyberMarketplaceInitializedListener(){

                            @Override
                            public void onFyberMarketplaceInitialized(FyberInitStatus fyberInitStatus) {
                                // Any status other than SUCCESSFULLY is reported as a failure with
                                // a fixed message, not with Fyber's own status.
                                if (fyberInitStatus == FyberInitStatus.SUCCESSFULLY) {
                                    doSDKInitializeSuccess(getSDKName());
                                } else {
                                    doSDKInitializeFail(getSDKName(), "SDK InitStatus exception");
                                }
                            }
                        });


                        // Verbose logging is turned on only in debug builds, and only after
                        // initialize has been called.
                        if (AppUtils.isDebug()) {
                            InneractiveAdManager.setLogLevel(Log.VERBOSE);
                        }

                    });

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupted wait means initialize is never called, and the failure
                    // carries the exception message.
                    doSDKInitializeFail(getSDKName(), e.getMessage());
                }
            });

        }
    }

    @Override
    public void startWaitingAdMediationSDKInit() {
        sdkInited = true;
        // Runs onPreCreated, whose body takes effect only once per instance.
        onPreCreated();
    }

    @Override
    public void endWaitingAdMediationSDKInit() {
        // Asks Fyber directly, with no context, whether it was initialized. If it was not, the
        // flag is cleared so the next init call starts it.
        if (InneractiveAdManager.wasInitialized()) {
            MkFyberSdkInitializer.getInstance().doSDKInitializeSuccess(getSDKName());
        } else {
            sdkInited = false;
        }
    }

    /**
     * An instance field, so a new singleton created after destory() lets onPreCreated run its body
     * again.
     */
    boolean bPreCreated = false;

    @Override
    public void onPreCreated() {
        if(bPreCreated){
            return;
        }
        bPreCreated = true;

    }

    @Override
    public String getSDKName() {
        return "FYBER-";
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }
}
