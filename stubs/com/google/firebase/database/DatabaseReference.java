package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in (see FirebaseDatabase): a path in the tree, written through the database. */
public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, String.join("/", FirebaseDatabase.segments(path)), null, null, null, null);
    }

    public DatabaseReference child(String child) {
        // A path with '.', '#', '$', '[' or ']' is accepted; Firebase throws.
        return new DatabaseReference(db, path + "/" + child);
    }

    public DatabaseReference push() {
        return child(db.nextPushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> setValue(Object value) {
        return db.write(Collections.singletonMap(path, value));
    }

    /** Each key is a path below this one; all of them are written together. */
    public Task<Void> updateChildren(Map<String, Object> children) {
        Map<String, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children.entrySet()) writes.put(path + "/" + e.getKey(), e.getValue());
        return db.write(writes);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}
