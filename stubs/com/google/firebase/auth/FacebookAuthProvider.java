package com.google.firebase.auth;

/** Stand-in for Firebase's FacebookAuthProvider in this app's build. */
public class FacebookAuthProvider {
    private FacebookAuthProvider() {
    }

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential("facebook.com", accessToken);
    }
}
