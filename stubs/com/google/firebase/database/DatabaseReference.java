// A small local replacement for a Realtime Database reference, written for this app; not the real SDK.
// It names a path in the in-memory tree kept by FirebaseDatabase.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /**
     * Each key becomes one unchecked segment, whereas the SDK splits a key on slashes and rejects
     * invalid characters.
     */
    public DatabaseReference child(String key) {
        List<String> childPath = new ArrayList<>(path);
        childPath.add(key);
        return new DatabaseReference(database, childPath);
    }

    // Merges the given children into the node at this path; a null value removes that child.
    public void updateChildren(Map<String, Object> children) {
        // Returns nothing, whereas the SDK's updateChildren returns a Task.
        database.update(path, children);
    }

    // Called later with the current data, then after every change at or below this path.
    public void addValueEventListener(ValueEventListener listener) {
        database.addValueListener(path, listener);
    }

    // Stops the calls to a listener added here with addValueEventListener, including those not yet delivered.
    public void removeEventListener(ValueEventListener listener) {
        database.removeValueListener(path, listener);
    }

    // Called once, later, with the current data.
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addSingleListener(path, listener);
    }
}
