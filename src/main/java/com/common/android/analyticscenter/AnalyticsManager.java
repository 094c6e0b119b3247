/*
 * Sends an analytics event to Firebase through AnalyticsCenter, after turning its string map of
 * parameters into a Bundle. One lazily created instance serves all callers.
 */
package com.common.android.analyticscenter;

import android.os.Bundle;

import java.util.Map;

public class AnalyticsManager {
    private static AnalyticsManager instance;

    public static AnalyticsManager getInstance() {
        if (instance == null) {
            synchronized (AnalyticsManager.class) {
                if (instance == null) {
                    instance = new AnalyticsManager();
                }
            }
        }
        return instance;
    }

    public void sendEventByMap(String eventName, Map<String, String> params) {
        Bundle extras = new Bundle();
        // A null map still sends the event, with an empty Bundle. Otherwise each entry becomes a
        // string extra under its own key.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                extras.putString(entry.getKey(), entry.getValue());
            }
        }
        AnalyticsCenter.getInstace().sendEvent2Firebase(eventName, extras);
    }
}
