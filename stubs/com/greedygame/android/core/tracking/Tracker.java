package com.greedygame.android.core.tracking;

import android.util.Log;

/** Stands in for the GreedyGame SDK's Tracker in this app's build: it logs each event. */
public class Tracker {
    public static void track(String event) {
        Log.i("GGTracker", event);
    }
}
