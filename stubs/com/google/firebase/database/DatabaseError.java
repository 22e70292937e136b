package com.google.firebase.database;

/** Stand-in for Firebase's DatabaseError in this app's build (the in-memory database raises none). */
public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
