// Stand-in for Meta Audience Network (not served by Maven Central): initializes at once and answers its listener on the main thread.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * initialize() sets the static flag at once, whatever the context, and posts the listener, if one
 * was given, to the main thread.
 */
public class AudienceNetworkAds {
    public interface InitResult {
    }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public static class InitSettingsBuilder {
        private InitListener mInitListener;

        public InitSettingsBuilder withInitListener(InitListener listener) {
            mInitListener = listener;
            return this;
        }

        public void initialize() {
            sInitialized = true;
            InitListener listener = mInitListener;
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(() -> listener.onInitialized(new InitResult() {
                }));
            }
        }
    }

    private static volatile boolean sInitialized;

    public static boolean isInitialized(Context context) {
        return sInitialized;
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }
}
