package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Stand-in for the Firebase Realtime Database client, which no registry here serves: an
 * in-process tree of values for the default FirebaseApp. Writes replace the nodes on their path
 * (earlier snapshots keep what they saw), and listeners run on the main thread after the call
 * that caused them has returned, as the real client's do.
 */
public class FirebaseDatabase {
    private static final DatabaseError DENIED = new DatabaseError("Permission denied");
    private static FirebaseDatabase instance;
    private final FirebaseApp app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<ValueEventListener, Query> listeners = new LinkedHashMap<>();
    private final List<String> refused = new ArrayList<>();
    private Object root;
    private long lastPush;

    private FirebaseDatabase(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseDatabase getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseDatabase(app);
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    static List<String> segments(String path) {
        List<String> list = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) list.add(part);
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    static Object get(Object node, String path) {
        for (String part : segments(path)) {
            node = node instanceof Map ? ((Map<String, Object>) node).get(part) : null;
        }
        return node;
    }

    /** Maps and lists become trees of sorted maps; null values and empty maps are left out. */
    @SuppressWarnings("unchecked")
    private static Object normalize(Object value) {
        if (value instanceof List) {
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = (List<Object>) value;
            for (int i = 0; i < list.size(); i++) map.put(String.valueOf(i), list.get(i));
            value = map;
        }
        if (!(value instanceof Map)) return value;
        TreeMap<String, Object> tree = new TreeMap<>();
        for (Map.Entry<Object, Object> e : ((Map<Object, Object>) value).entrySet()) {
            Object child = normalize(e.getValue());
            if (child != null) tree.put(String.valueOf(e.getKey()), child);
        }
        return tree.isEmpty() ? null : tree;
    }

    @SuppressWarnings("unchecked")
    private static Object with(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> copy = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<>();
        Object child = with(copy.get(path.get(i)), path, i + 1, value);
        if (child == null) copy.remove(path.get(i));
        else copy.put(path.get(i), child);
        return copy.isEmpty() ? null : copy;
    }

    /**
     * As a server's security rules would: reads at or below path are cancelled with "Permission
     * denied", and writes there fail. Only tests call this.
     */
    public void refuse(String path) {
        refused.add(String.join("/", segments(path)));
    }

    private boolean isRefused(String path) {
        for (String r : refused) {
            if (path.equals(r) || path.startsWith(r + "/")) return true;
        }
        return false;
    }

    String nextPushKey() {
        // Keys rise with the clock in microseconds and never repeat, but are not 20 characters
        // like Firebase push IDs.
        lastPush = Math.max(lastPush + 1, System.currentTimeMillis() * 1000);
        return "-" + Long.toString(lastPush, 36);
    }

    /** Applies every path's value together, then tells each listener whose place changed. */
    Task<Void> write(Map<String, Object> writes) {
        for (String path : writes.keySet()) {
            if (isRefused(String.join("/", segments(path)))) {
                // The failed task holds a plain Exception, where the Firebase client gives a
                // DatabaseException.
                return Tasks.forException(new Exception(DENIED.getMessage()));
            }
        }
        Object before = root;
        for (Map.Entry<String, Object> e : writes.entrySet()) {
            root = with(root, segments(e.getKey()), 0, normalize(e.getValue()));
        }
        for (Map.Entry<ValueEventListener, Query> e : new ArrayList<>(listeners.entrySet())) {
            String path = e.getValue().path;
            if (!Objects.equals(get(before, path), get(root, path))) fire(e.getValue(), e.getKey(), false);
        }
        return Tasks.forResult(null);
    }

    void fire(Query query, ValueEventListener listener, boolean once) {
        if (isRefused(query.path)) {
            listeners.remove(listener);
            main.post(() -> listener.onCancelled(DENIED));
            return;
        }
        DataSnapshot snapshot = query.snapshot(root);
        main.post(() -> {
            if (once || listeners.get(listener) == query) listener.onDataChange(snapshot);
        });
    }

    void listen(Query query, ValueEventListener listener) {
        listeners.put(listener, query);
        fire(query, listener, false);
    }

    void unlisten(ValueEventListener listener) {
        listeners.remove(listener);
    }
}
