package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in (see FirebaseDatabase): an unchanging copy of one place's value. */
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

    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                children.add(new DataSnapshot(e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), FirebaseDatabase.get(value, path));
    }

    public Object getValue() {
        return value instanceof Map ? new HashMap<>((Map<?, ?>) value) : value;
    }

    /** Fills the public fields of a new T from the children of the same names. */
    public <T> T getValue(Class<T> type) {
        if (!(value instanceof Map)) return type.cast(value);
        try {
            T object = type.getDeclaredConstructor().newInstance();
            for (Field field : type.getFields()) {
                Object v = ((Map<?, ?>) value).get(field.getName());
                if (v == null || v instanceof Map || Modifier.isStatic(field.getModifiers())) continue;
                Class<?> t = field.getType();
                // Any value becomes text for a String field here, whereas Firebase's mapper throws
                // on a number aimed at a String; nested maps are skipped rather than mapped into
                // objects.
                if (t == String.class) v = String.valueOf(v);
                else if (t == int.class || t == Integer.class) v = ((Number) v).intValue();
                else if (t == long.class || t == Long.class) v = ((Number) v).longValue();
                else if (t == double.class || t == Double.class) v = ((Number) v).doubleValue();
                field.set(object, v);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
