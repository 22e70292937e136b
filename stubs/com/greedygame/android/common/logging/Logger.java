package com.greedygame.android.common.logging;

import android.util.Log;

/** Stands in for the GreedyGame SDK's Logger in this app's build: android.util.Log. */
public class Logger {
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
