// A small local replacement for a Realtime Database snapshot, written for this app; not the real SDK.
// It holds a copy of the data at one path, taken when the listener was notified.
package com.google.firebase.database;

import java.util.Map;

public class DataSnapshot {

    // A leaf value, a Map of children, or null when absent.
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /**
     * Takes one direct key only, while the real snapshot also accepts a slash-separated path.
     */
    public boolean hasChild(String key) {
        return value instanceof Map && FirebaseDatabase.asNode(value).containsKey(key);
    }

    public DataSnapshot child(String key) {
        return new DataSnapshot(hasChild(key) ? FirebaseDatabase.asNode(value).get(key) : null);
    }

    // A leaf's value; for a node with children a Map copy; null when absent.
    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }
}
