/*
 * Sends named events with a Bundle of parameters to Firebase Analytics, using the application
 * context from CustomActivityManager. The two ad helpers add an ads_tag or ad id parameter and
 * then pass the event to sendEvent2Firebase.
 */
package com.common.android.analyticscenter;

import android.content.Context;
import android.os.Bundle;

import com.common.android.ads.platform.AdsMsg;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsCenter {
    private static final String TAG = "AnalyticsCenter";
    private static AnalyticsCenter instance;

    public static AnalyticsCenter getInstace() {
        if (instance == null) {
            synchronized (AnalyticsCenter.class) {
                if (instance == null) {
                    instance = new AnalyticsCenter();
                }
            }
        }
        return instance;
    }

    public void sendAdsEvents(String eventName, String adsTag) {
        Bundle extras = new Bundle();
        extras.putString("ads_tag", adsTag);
        sendEvent2Firebase(eventName, extras);
    }

    public void sendAdsEventsWithExtra(String eventName, String adId, Bundle extras) {
        // A Bundle passed in by the caller is filled in place rather than copied, so the ad id
        // also appears in the caller's object.
        Bundle bundle = extras == null ? new Bundle() : extras;
        bundle.putString(AdsMsg.AD_ID_KEY, adId);
        sendEvent2Firebase(eventName, bundle);
    }

    public void sendEvent2Firebase(String eventName, Bundle extras) {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        // Without a context, the event is logged locally and dropped, not queued for later.
        if (context == null) {
            TLog.w(TAG, "no context, event dropped: " + eventName);
            return;
        }
        TLog.d(TAG, "event: " + eventName + ", " + extras);
        FirebaseAnalytics.getInstance(context).logEvent(eventName, extras);
    }
}
