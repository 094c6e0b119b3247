// Stand-in for the Firebase Realtime Database (not served by Maven Central): why a listen was cancelled; the in-memory tree never cancels one.
package com.google.firebase.database;

public class DatabaseError {
    private final String mDetails;

    public DatabaseError(String details) {
        mDetails = details;
    }

    public String getDetails() {
        return mDetails;
    }
}
