// Stand-in for Firebase Realtime Database (not served): one in-memory tree for the process stands in
// for the server. Callbacks come at once, on the caller's thread.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
