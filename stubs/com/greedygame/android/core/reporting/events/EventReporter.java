package com.greedygame.android.core.reporting.events;

/** Stands in for the GreedyGame SDK's EventReporter (the other API version's package) in this app's build. */
public class EventReporter extends com.greedygame.android.core.reporting.event.EventReporter {
    private static final EventReporter INSTANCE = new EventReporter();

    public static EventReporter getInstance() {
        return INSTANCE;
    }
}
