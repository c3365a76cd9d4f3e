// A small local in-memory replacement for the Realtime Database, written for this app; not the real SDK.
// It keeps one tree of values for the process and calls listeners later on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    // A node is a Map of child name to node or leaf value. Empty nodes are not kept.
    private final Map<String, Object> root = new HashMap<>();
    private final List<Registration> listeners = new ArrayList<>();

    private FirebaseDatabase() {
    }

    /**
     * Needs no initialized FirebaseApp, whereas the SDK's getInstance throws when the default app
     * is missing.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    synchronized void update(List<String> path, Map<String, Object> children) {
        List<Object> before = new ArrayList<>();
        for (Registration r : listeners) {
            before.add(copy(read(r.path)));
        }

        Map<String, Object> node = root;
        for (String key : path) {
            Object next = node.get(key);
            if (!(next instanceof Map)) {
                next = new HashMap<String, Object>();
                node.put(key, next);
            }
            node = asNode(next);
        }
        for (Map.Entry<String, Object> e : children.entrySet()) {
            Object value = normalize(e.getValue());
            if (value == null) {
                node.remove(e.getKey());
            } else {
                node.put(e.getKey(), value);
            }
        }
        prune(root, path, 0);

        for (int i = 0; i < listeners.size(); i++) {
            Registration r = listeners.get(i);
            Object after = copy(read(r.path));
            Object old = before.get(i);
            if (after == null ? old != null : !after.equals(old)) {
                post(r, after);
            }
        }
    }

    synchronized void addValueListener(List<String> path, ValueEventListener listener) {
        Registration registration = new Registration(path, listener);
        listeners.add(registration);
        post(registration, copy(read(path)));
    }

    synchronized void removeValueListener(List<String> path, ValueEventListener listener) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            Registration r = listeners.get(i);
            if (r.listener == listener && r.path.equals(path)) {
                r.removed = true;
                listeners.remove(i);
            }
        }
    }

    synchronized void addSingleListener(List<String> path, ValueEventListener listener) {
        post(new Registration(path, listener), copy(read(path)));
    }

    private Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = asNode(node).get(key);
        }
        return node;
    }

    // A value listener that was removed before its call is delivered is not called.
    private static void post(final Registration registration, final Object value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!registration.removed) {
                    registration.listener.onDataChange(new DataSnapshot(value));
                }
            }
        });
    }

    // Whole numbers are kept as Long; a Map becomes a node; null or an empty Map means "absent".
    private static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Map) {
            Map<String, Object> node = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(e.getValue());
                if (child != null) {
                    node.put(String.valueOf(e.getKey()), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        // Any other object is stored as given, whereas the SDK maps custom classes to their
        // properties and rejects unsupported types.
        return value;
    }

    // Removes the nodes along path that were left without children.
    private static void prune(Map<String, Object> node, List<String> path, int depth) {
        if (depth == path.size()) {
            return;
        }
        Object child = node.get(path.get(depth));
        if (child instanceof Map) {
            prune(asNode(child), path, depth + 1);
            if (asNode(child).isEmpty()) {
                node.remove(path.get(depth));
            }
        }
    }

    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> result = new HashMap<>();
            for (Map.Entry<String, Object> e : asNode(value).entrySet()) {
                result.put(e.getKey(), copy(e.getValue()));
            }
            return result;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asNode(Object value) {
        return (Map<String, Object>) value;
    }

    private static class Registration {
        final List<String> path;
        final ValueEventListener listener;
        volatile boolean removed;

        Registration(List<String> path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }
}
