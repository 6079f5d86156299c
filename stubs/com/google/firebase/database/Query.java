package com.google.firebase.database;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in (see FirebaseDatabase): a place in the tree, optionally narrowed to the children whose
 * child orderKey equals a value or lies between two values in string order.
 */
public class Query {
    final FirebaseDatabase db;
    final String path;
    private final String orderKey, equal, start, end;

    Query(FirebaseDatabase db, String path, String orderKey, String equal, String start, String end) {
        this.db = db;
        this.path = path;
        this.orderKey = orderKey;
        this.equal = equal;
        this.start = start;
        this.end = end;
    }

    public Query orderByChild(String key) {
        return new Query(db, path, key, null, null, null);
    }

    public Query equalTo(String value) {
        return new Query(db, path, orderKey, value, start, end);
    }

    public Query startAt(String value) {
        return new Query(db, path, orderKey, equal, value, end);
    }

    public Query endAt(String value) {
        return new Query(db, path, orderKey, equal, start, value);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.fire(this, listener, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(listener);
    }

    @SuppressWarnings("unchecked")
    DataSnapshot snapshot(Object root) {
        Object value = FirebaseDatabase.get(root, path);
        if (orderKey != null && value instanceof Map) {
            // Kept children come out in key order and compare as text here, so "10" sorts before
            // "9"; Firebase orders an ordered query's children by their orderKey values and
            // compares numbers as numbers.
            TreeMap<String, Object> kept = new TreeMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                Object v = FirebaseDatabase.get(e.getValue(), orderKey);
                String s = v == null || v instanceof Map ? null : String.valueOf(v);
                if (s != null && (equal == null || equal.equals(s))
                        && (start == null || s.compareTo(start) >= 0) && (end == null || s.compareTo(end) <= 0)) {
                    kept.put(e.getKey(), e.getValue());
                }
            }
            value = kept.isEmpty() ? null : kept;
        }
        String[] parts = path.split("/");
        return new DataSnapshot(path.isEmpty() ? null : parts[parts.length - 1], value);
    }
}
