// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database, not served by
// Maven Central): one in-memory tree per process, with only the members the app calls. Writes
// change the tree at once; reads and completion callbacks are answered on the main thread, as
// Firebase answers them.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    final Map<String, Object> root = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null)
            instance = new FirebaseDatabase();
        return instance;
    }

    /** Stand-in only: drops the tree (for tests). */
    public static synchronized void reset() {
        instance = null;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    synchronized Object read(String path) {
        Object node = root;
        for (String key : keys(path)) {
            if (!(node instanceof Map))
                return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return copy(node);
    }

    /** Writes value (null removes) at each path. */
    synchronized void write(Map<String, Object> values, DatabaseReference.CompletionListener done, DatabaseReference ref) {
        for (Map.Entry<String, Object> entry : values.entrySet())
            put(root, keys(entry.getKey()), 0, copy(entry.getValue()));
        if (done != null)
            main.post(() -> done.onComplete(null, ref));
    }

    void readOnce(String path, ValueEventListener listener) {
        DataSnapshot snapshot = new DataSnapshot(last(path), read(path));
        main.post(() -> listener.onDataChange(snapshot));
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> node, String[] keys, int at, Object value) {
        if (keys.length == 0) {
            node.clear();
            if (value instanceof Map)
                node.putAll((Map<String, Object>) value);
            return;
        }
        String key = keys[at];
        if (at == keys.length - 1) {
            if (value == null || (value instanceof Map && ((Map<?, ?>) value).isEmpty()))
                node.remove(key);
            else
                node.put(key, value);
            return;
        }
        Object child = node.get(key);
        if (!(child instanceof Map)) {
            if (value == null)
                return;
            child = new HashMap<String, Object>();
            node.put(key, child);
        }
        put((Map<String, Object>) child, keys, at + 1, value);
        if (((Map<?, ?>) child).isEmpty())
            node.remove(key);
    }

    /** Deep copy; whole numbers become Long as Firebase stores them. */
    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = copy(entry.getValue());
                if (child != null)
                    map.put(String.valueOf(entry.getKey()), child);
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte)
            return ((Number) value).longValue();
        return value;
    }

    static String[] keys(String path) {
        String trimmed = path.replaceAll("^/+|/+$", "");
        return trimmed.isEmpty() ? new String[0] : trimmed.split("/+");
    }

    static String last(String path) {
        String[] keys = keys(path);
        return keys.length == 0 ? null : keys[keys.length - 1];
    }
}
