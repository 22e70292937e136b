package com.google.firebase.auth;

/** Stand-in for Firebase's FirebaseAuthUserCollisionException in this app's build. */
public class FirebaseAuthUserCollisionException extends Exception {
    /**
     * Extends Exception directly here, where Firebase's class is a FirebaseAuthException.
     */
    public FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
