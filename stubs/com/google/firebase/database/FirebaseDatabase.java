// Stand-in for the Firebase Realtime Database (not served by Maven Central): one in-memory JSON tree; writes apply at once and value listeners hear each change of their location on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Keeps one in-memory JSON tree addressed by slash-split paths; write() reads each listened
 * location, changes the tree, then posts the new value to every listener whose location's value
 * differs.
 */
public class FirebaseDatabase {
    static final Gson gson = new Gson();
    private static FirebaseDatabase instance;
    private final JsonObject mRoot = new JsonObject();
    private final List<Registration> mRegistrations = new ArrayList<>();

    private static class Registration {
        final String path;
        final ValueEventListener listener;

        Registration(String path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    synchronized JsonElement read(String path) {
        JsonElement e = mRoot;
        for (String key : path.split("/")) {
            e = e.isJsonObject() ? e.getAsJsonObject().get(key) : null;
            if (e == null) return null;
        }
        return e.deepCopy();
    }

    synchronized void write(String path, Object value) {
        List<JsonElement> before = new ArrayList<>();
        for (Registration r : mRegistrations) before.add(read(r.path));
        String[] keys = path.split("/");
        JsonObject parent = mRoot;
        for (int i = 0; i < keys.length - 1; i++) {
            JsonElement c = parent.get(keys[i]);
            if (c == null || !c.isJsonObject()) parent.add(keys[i], c = new JsonObject());
            parent = c.getAsJsonObject();
        }
        JsonElement v = gson.toJsonTree(value);
        if (v.isJsonNull()) parent.remove(keys[keys.length - 1]);
        else parent.add(keys[keys.length - 1], v);
        for (int i = 0; i < before.size(); i++) {
            JsonElement now = read(mRegistrations.get(i).path);
            if (!Objects.equals(before.get(i), now)) post(mRegistrations.get(i), now);
        }
    }

    synchronized void listen(String path, ValueEventListener listener) {
        Registration r = new Registration(path, listener);
        mRegistrations.add(r);
        post(r, read(path));
    }

    synchronized void unlisten(String path, ValueEventListener listener) {
        for (Registration r : mRegistrations) {
            if (r.listener == listener && r.path.equals(path)) {
                mRegistrations.remove(r);
                return;
            }
        }
    }

    private void post(Registration r, JsonElement value) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                // A listener removed before the posted task runs hears nothing, even for a value
                // already queued.
                if (!mRegistrations.contains(r)) return;
            }
            r.listener.onDataChange(new DataSnapshot(value));
        });
    }
}
