// Stands in for Firebase Realtime Database's read error (a server that can't be had here); the
// in-process tree never fails a read, so none is made.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
