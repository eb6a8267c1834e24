// Stand-in for Firebase Realtime Database's DatabaseReference (see FirebaseDatabase): a path
// into the in-memory tree, with only the members the app calls.
package com.google.firebase.database;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DatabaseReference {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path + "/" + pathString);
    }

    public void setValue(Object value, CompletionListener listener) {
        database.write(Collections.singletonMap(path, value), listener, this);
    }

    public void removeValue() {
        setValue(null, null);
    }

    /** Each key is a path below this reference; the rest of this node stays. */
    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet())
            values.put(path + "/" + entry.getKey(), entry.getValue());
        database.write(values, listener, this);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.readOnce(path, listener);
    }
}
