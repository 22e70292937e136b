package com.google.firebase.database;

/** Stand-in for Firebase's database Logger in this app's build (its levels only). */
public interface Logger {
    enum Level {DEBUG, INFO, WARN, ERROR, NONE}
}
