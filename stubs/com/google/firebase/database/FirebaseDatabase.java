// Stand-in for Firebase Realtime Database (not served): one in-memory tree for the process stands in
// for the server. Callbacks come at once, on the caller's thread.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static final FirebaseDatabase sInstance = new FirebaseDatabase();
    private final Map<String, Object> root = new HashMap<>();
    private final Map<String, List<ValueEventListener>> listeners = new HashMap<>();

    public static FirebaseDatabase getInstance() {
        return sInstance;
    }

    public DatabaseReference getReference(String path) {
        // Keys go unchecked in this stub, while Firebase refuses paths holding '.', '#', '$', '['
        // or ']'.
        return new DatabaseReference(this, path.replaceAll("^/+|/+$", ""));
    }

    Object read(String path) {
        Object node = root;
        for (String key : path.split("/")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return copy(node);
    }

    /**
     * Replaces the value at path (null removes it) and tells each listener at, above or below it.
     * A value the tree can't hold (not a map, list, string, number or boolean) is refused whole.
     */
    @SuppressWarnings("unchecked")
    void write(String path, Object value) {
        Object stored = copy(value);
        Map<String, Object> node = root;
        String[] keys = path.split("/");
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = node.get(keys[i]);
            if (!(child instanceof Map)) {
                child = new HashMap<String, Object>();
                node.put(keys[i], child);
            }
            node = (Map<String, Object>) child;
        }
        if (stored == null) {
            node.remove(keys[keys.length - 1]);
        } else {
            // Empty maps and lists are kept in this stub, while Firebase stores no empty node and
            // reads it back as null.
            node.put(keys[keys.length - 1], stored);
        }
        for (Map.Entry<String, List<ValueEventListener>> entry : new HashMap<>(listeners).entrySet()) {
            String watched = entry.getKey();
            if (watched.equals(path) || watched.startsWith(path + "/") || path.startsWith(watched + "/")) {
                for (ValueEventListener listener : new ArrayList<>(entry.getValue())) {
                    listener.onDataChange(new DataSnapshot(read(watched)));
                }
            }
        }
    }

    void addListener(String path, ValueEventListener listener) {
        listeners.computeIfAbsent(path, key -> new ArrayList<>()).add(listener);
        listener.onDataChange(new DataSnapshot(read(path)));
    }

    void removeListener(String path, ValueEventListener listener) {
        List<ValueEventListener> watching = listeners.get(path);
        if (watching != null) {
            watching.remove(listener);
        }
    }

    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(copy(item));
            }
            return list;
        }
        // Other objects are refused in this stub, though Firebase writes them by their bean
        // properties; numbers also keep their own Java type instead of Firebase's Long or Double.
        if (value != null && !(value instanceof String || value instanceof Number || value instanceof Boolean)) {
            throw new IllegalArgumentException("Invalid value type: " + value.getClass().getName());
        }
        return value;
    }
}
