package com.google.firebase;

/**
 * Stand-in for Firebase's FirebaseOptions in this app's build. Every app here reaches the same
 * in-memory database, so the values an app is made with are not kept.
 */
public final class FirebaseOptions {

    public static final class Builder {
        public Builder setApiKey(String apiKey) {
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Builder setDatabaseUrl(String databaseUrl) {
            return this;
        }

        /**
         * No check here, whereas Firebase's build() fails when no application id was set.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions();
        }
    }
}
