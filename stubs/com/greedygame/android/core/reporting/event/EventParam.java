package com.greedygame.android.core.reporting.event;

/** Stands in for the GreedyGame SDK's EventParam in this app's build. */
public class EventParam {
    private final String key;
    private final String value;

    public EventParam(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
