// Stand-in for Firebase Crashlytics (not served by Maven Central): keeps the recorded throwables in memory, where tests read them.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseCrashlytics {
    // Every throwable recorded, oldest first.
    public static final List<Throwable> recorded = Collections.synchronizedList(new ArrayList<>());
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void recordException(Throwable throwable) {
        recorded.add(throwable);
    }
}
