// Stand-in for Firebase Realtime Database (not served): one in-memory tree for the process stands in
// for the server. Callbacks come at once, on the caller's thread.
package com.google.firebase.database;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /**
     * The tree holds maps, lists, strings, numbers and booleans; any other value is refused.
     */
    public void setValue(Object value, CompletionListener listener) {
        DatabaseError error = null;
        try {
            database.write(path, value);
        } catch (IllegalArgumentException e) {
            error = new DatabaseError(e.getMessage());
        }
        if (listener != null) {
            listener.onComplete(error, this);
        }
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        listener.onDataChange(new DataSnapshot(database.read(path)));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
