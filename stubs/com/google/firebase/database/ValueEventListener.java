// A plain stand-in for the Realtime Database listener interface, written for this app; not the real SDK.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    /**
     * Never called here, whereas the SDK calls it when a read is denied.
     */
    void onCancelled(DatabaseError error);
}
