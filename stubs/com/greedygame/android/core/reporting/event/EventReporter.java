package com.greedygame.android.core.reporting.event;

import android.util.Log;

import java.util.Arrays;

/** Stands in for the GreedyGame SDK's EventReporter in this app's build: it logs each event. */
public class EventReporter {
    private static final EventReporter INSTANCE = new EventReporter();

    public static EventReporter getInstance() {
        return INSTANCE;
    }

    public void report(Enum<?> type, EventParam... params) {
        Log.i("GGEventReporter", type + " " + Arrays.toString(params));
    }
}
