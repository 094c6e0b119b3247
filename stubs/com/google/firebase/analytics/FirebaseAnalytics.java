// Stand-in for Firebase Analytics (not served by Maven Central): keeps the logged events and the user id in memory, where tests read them.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseAnalytics {
    // Every event logged, oldest first.
    public static final List<Event> events = Collections.synchronizedList(new ArrayList<>());
    public static volatile String userId;
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        events.add(new Event(name, params));
    }

    public void setUserId(String id) {
        userId = id;
    }
}
