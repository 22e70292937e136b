package com.greedygame.android.core.reporting.events;

/** Stands in for the GreedyGame SDK's EventParam (the other API version's package) in this app's build. */
public class EventParam extends com.greedygame.android.core.reporting.event.EventParam {
    public EventParam(String key, String value) {
        super(key, value);
    }
}
