package com.google.firebase.auth;

/** Stand-in for Firebase's AuthResult in this app's build. */
public interface AuthResult {
    FirebaseUser getUser();
}
