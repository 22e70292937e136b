package com.google.firebase.auth;

/** Stand-in for Firebase's AuthCredential in this app's build: a provider and the id it vouches for. */
public class AuthCredential {
    private final String provider;
    final String id;

    AuthCredential(String provider, String id) {
        this.provider = provider;
        this.id = id;
    }

    public String getProvider() {
        return provider;
    }
}
