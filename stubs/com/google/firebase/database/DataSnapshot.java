// Stand-in for Firebase Realtime Database's DataSnapshot (see FirebaseDatabase): an immutable
// copy of one node, with only the members the app calls.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return key;
    }

    /** A leaf's value, or a Map for a node with children; null where nothing is stored. */
    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }

    public DataSnapshot child(String path) {
        Object node = value;
        for (String k : FirebaseDatabase.keys(path))
            node = node instanceof Map ? ((Map<?, ?>) node).get(k) : null;
        return new DataSnapshot(FirebaseDatabase.last(path), node);
    }

    /** Children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map)
            for (Map.Entry<?, ?> entry : new TreeMap<>((Map<?, ?>) value).entrySet())
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
        return children;
    }
}
