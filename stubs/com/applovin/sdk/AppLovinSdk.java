// Stand-in for the AppLovin SDK (not served by Maven Central): initializes at once and answers its listener on the main thread.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Keeps one shared instance whose initializeSdk marks it initialized at once and posts the
 * listener, if any, to the main thread; the settings and mediation provider are ignored.
 */
public class AppLovinSdk {
    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration config);
    }

    private static AppLovinSdk sInstance;
    private volatile boolean mInitialized;

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (sInstance == null) sInstance = new AppLovinSdk();
        return sInstance;
    }

    public static AppLovinSdk getInstance(AppLovinSdkSettings settings, Context context) {
        return getInstance(context);
    }

    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        getInstance(context).initializeSdk(listener);
    }

    public void initializeSdk() {
        initializeSdk(null);
    }

    public void initializeSdk(SdkInitializationListener listener) {
        mInitialized = true;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(new AppLovinSdkConfiguration() {
            }));
        }
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public void setMediationProvider(String mediationProvider) {
    }
}
