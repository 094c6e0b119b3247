// Stand-in for the Firebase Realtime Database (not served by Maven Central): a location's value, read back through Gson.
package com.google.firebase.database;

import com.google.gson.JsonElement;

public class DataSnapshot {
    private final JsonElement mValue;

    DataSnapshot(JsonElement value) {
        mValue = value;
    }

    public boolean exists() {
        return mValue != null;
    }

    public Object getValue() {
        return getValue(Object.class);
    }

    public <T> T getValue(Class<T> valueType) {
        return mValue == null ? null : FirebaseDatabase.gson.fromJson(mValue, valueType);
    }
}
