// Stand-in for the Fyber Marketplace SDK (not served by Maven Central): initializes at once and answers its listener on the main thread.
package com.fyber.inneractive.sdk.external;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InneractiveAdManager {
    private static volatile boolean sInitialized;

    public static void initialize(Context context, String appId, OnFyberMarketplaceInitializedListener listener) {
        sInitialized = true;
        new Handler(Looper.getMainLooper()).post(() -> listener.onFyberMarketplaceInitialized(
                OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY));
    }

    public static boolean wasInitialized() {
        return sInitialized;
    }

    public static void setLogLevel(int level) {
    }
}
