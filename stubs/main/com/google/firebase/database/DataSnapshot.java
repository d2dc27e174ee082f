// Stands in for Firebase Realtime Database's snapshot (a server that can't be had here): a copy of the
// value stored at a path.
package com.google.firebase.database;

import java.util.Map;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public boolean exists() {
        return value != null && !(value instanceof Map && ((Map) value).isEmpty());
    }

    public DataSnapshot child(String key) {
        return new DataSnapshot(value instanceof Map ? ((Map) value).get(key) : null);
    }

    public Object getValue() {
        return value;
    }
}
