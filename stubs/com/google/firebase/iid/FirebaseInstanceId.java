package com.google.firebase.iid;

import java.util.UUID;

/** Stand-in for Firebase's FirebaseInstanceId in this app's build: a random id and token per process. */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
    private final String token = id + ":" + UUID.randomUUID().toString().replace("-", "");

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        // Always ready here; Firebase's getToken gives null until a token has been fetched.
        return token;
    }
}
