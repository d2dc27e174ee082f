// Stands in for Firebase Realtime Database's reference (a server that can't be had here): a path in
// FirebaseDatabase's in-process tree. Writes change the tree at once; reads hand a copy of what is
// stored to the listener on the main thread, as the service does.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(database, this.path + "/" + path);
    }

    /** Stores strings, booleans, numbers (as Long or Double) and maps of them; null removes the value. */
    public Task<Void> setValue(Object value) {
        synchronized (database.root) {
            Map<String, Object> node = database.root;
            String[] keys = keys();
            for (int i = 0; i < keys.length - 1; i++) {
                Object next = node.get(keys[i]);
                if (!(next instanceof Map)) node.put(keys[i], next = new HashMap<String, Object>());
                node = (Map<String, Object>) next;
            }
            if (value == null) node.remove(keys[keys.length - 1]);
            else node.put(keys[keys.length - 1], copy(value));
        }
        return Tasks.forResult(null);
    }

    /** Each entry replaces the value at its own child path; the other children stay. */
    public Task<Void> updateChildren(Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) child(e.getKey()).setValue(e.getValue());
        return Tasks.forResult(null);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        Object value = database.root;
        synchronized (database.root) {
            for (String key : keys())
                value = value instanceof Map ? ((Map) value).get(key) : null;
            value = value == null ? null : copy(value);
        }
        final DataSnapshot snapshot = new DataSnapshot(value);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    private String[] keys() {
        return path.replaceAll("^/+|/+$", "").split("/+");
    }

    private static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                if (e.getValue() != null) map.put(String.valueOf(e.getKey()), copy(e.getValue()));
            return map;
        }
        if (value instanceof Float || value instanceof Double) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        return value;
    }
}
