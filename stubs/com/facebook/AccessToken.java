package com.facebook;

/**
 * Stands in for the Facebook SDK's AccessToken in this app's build. There is none current until
 * something sets one (a test, through setCurrentAccessToken).
 */
public final class AccessToken {
    /**
     * Kept in memory only, so a new process starts with none, unlike the SDK's cached token.
     */
    private static AccessToken current;
    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
