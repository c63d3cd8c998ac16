// Stand-in for Firebase Realtime Database (not served): one in-memory tree for the process stands in
// for the server. Callbacks come at once, on the caller's thread.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public Exception toException() {
        return new Exception(message);
    }
}
