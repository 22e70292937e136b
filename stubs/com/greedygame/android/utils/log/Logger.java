package com.greedygame.android.utils.log;

import android.util.Log;

/** Stands in for the GreedyGame SDK's Logger in this app's build: android.util.Log. */
public class Logger {
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
