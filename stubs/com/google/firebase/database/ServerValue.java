package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

/** Stand-in for Firebase's ServerValue in this app's build: the placeholder a write turns into the time in ms. */
public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
