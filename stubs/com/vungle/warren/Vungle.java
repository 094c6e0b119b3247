// Stand-in for the Vungle SDK (not served by Maven Central): initializes at once and answers its callback on the main thread.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Vungle {
    private static volatile boolean sInitialized;

    public static void init(String appId, Context context, InitCallback callback) {
        sInitialized = true;
        new Handler(Looper.getMainLooper()).post(callback::onSuccess);
    }

    public static boolean isInitialized() {
        return sInitialized;
    }
}
