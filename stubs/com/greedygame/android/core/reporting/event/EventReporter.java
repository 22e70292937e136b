package com.greedygame.android.core.reporting.event;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stands in for the GreedyGame SDK's EventReporter in this app's build: it logs and keeps each event. */
public class EventReporter {
    private static final EventReporter INSTANCE = new EventReporter();
    private final List<String> reports = new ArrayList<>();

    public static EventReporter getInstance() {
        return INSTANCE;
    }

    public void report(Enum<?> type, EventParam... params) {
        String event = type + " " + Arrays.toString(params);
        Log.i("GGEventReporter", event);
        reports.add(event);
    }

    /** The events reported so far, oldest first ("UII_CLICK [partner=..., unit_id=...]"). */
    public List<String> getReports() {
        return reports;
    }
}
