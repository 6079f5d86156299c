package com.google.firebase.database;

/** Stand-in (see FirebaseDatabase): why a read or write was refused. */
public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
