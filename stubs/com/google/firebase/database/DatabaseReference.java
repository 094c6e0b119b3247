// Stand-in for the Firebase Realtime Database (not served by Maven Central): a location in the stand-in's tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

public class DatabaseReference {
    private final FirebaseDatabase mDatabase;
    private final String mPath;

    DatabaseReference(FirebaseDatabase database, String path) {
        mDatabase = database;
        mPath = path;
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(mDatabase, mPath + "/" + path);
    }

    // Writes value (null removes it); a bean is stored as its Gson JSON tree.
    public Task<Void> setValue(Object value) {
        mDatabase.write(mPath, value);
        return new Task<>(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        mDatabase.listen(mPath, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        mDatabase.unlisten(mPath, listener);
    }
}
