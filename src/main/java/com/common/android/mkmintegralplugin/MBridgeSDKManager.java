/*
 * Starts the Mintegral SDK with its configuration map built from an app key and app id. It tracks
 * the outcome in a state that moves from uninitialized to initializing, then to success or
 * failure. The SDK's callback updates that state before telling the caller's listener. One lazily
 * created instance holds the state.
 */
package com.common.android.mkmintegralplugin;

import android.content.Context;

import com.common.android.utils.TLog;
import com.mbridge.msdk.MBridgeSDK;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.mbridge.msdk.out.SDKInitStatusListener;

import java.util.Map;

/**
 * Initializes the Mintegral SDK once and keeps its state for MkMintegralSdkInitializer.
 */
public class MBridgeSDKManager {
    private static final String TAG = "MBridgeSDKManager";

    public enum MBridgeSDKInitializeState {
        SDK_STATE_UNINITIALIZED, SDK_STATE_INITIALIZING, SDK_STATE_INITIALIZE_SUCCESS, SDK_STATE_INITIALIZE_FAILURE
    }

    public interface MBridgeSDKInitializeListener {
        void onInitializeSuccess(String appKey, String appId);

        void onInitializeFailure(String errorMsg);
    }

    private static MBridgeSDKManager instance;
    /**
     * Volatile, so a state written from the SDK's callback is visible to readers on other threads.
     */
    private volatile MBridgeSDKInitializeState mCurrentState = MBridgeSDKInitializeState.SDK_STATE_UNINITIALIZED;

    public static MBridgeSDKManager getInstance() {
        if (instance == null) {
            synchronized (MBridgeSDKManager.class) {
                if (instance == null) {
                    instance = new MBridgeSDKManager();
                }
            }
        }
        return instance;
    }

    public MBridgeSDKInitializeState getCurrentState() {
        return mCurrentState;
    }

    /**
     * @param map extra configuration entries, added to the SDK's own (may be null)
     */
    public void initialize(Context context, String appKey, String appId, boolean debug, Map<String, String> map,
                           MBridgeSDKInitializeListener listener) {
        // Set on every call, whatever the current state, so each call runs the SDK's init again.
        mCurrentState = MBridgeSDKInitializeState.SDK_STATE_INITIALIZING;
        MBridgeSDK sdk = MBridgeSDKFactory.getMBridgeSDK();
        Map<String, String> configuration = sdk.getMBConfigurationMap(appId, appKey);
        if (map != null) {
            // Caller entries are put over the SDK's own map, so for a key present in both, the
            // caller's value wins.
            configuration.putAll(map);
        }
        sdk.init(configuration, context, new SDKInitStatusListener() {
            @Override
            public void onInitSuccess() {
                mCurrentState = MBridgeSDKInitializeState.SDK_STATE_INITIALIZE_SUCCESS;
                // Only the success log depends on debug; a failure is logged every time.
                if (debug) {
                    TLog.d(TAG, "Mintegral SDK initialized, appId " + appId);
                }
                if (listener != null) {
                    listener.onInitializeSuccess(appKey, appId);
                }
            }

            @Override
            public void onInitFail(String errorMessage) {
                mCurrentState = MBridgeSDKInitializeState.SDK_STATE_INITIALIZE_FAILURE;
                TLog.e(TAG, "Mintegral SDK failed to initialize: " + errorMessage);
                if (listener != null) {
                    listener.onInitializeFailure(errorMessage);
                }
            }
        });
    }
}
