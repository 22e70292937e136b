package com.greedygame.android.core.reporting.events;

/** Stands in for the GreedyGame SDK's ParamEncoder (the other API version's package) in this app's build. */
public class ParamEncoder extends com.greedygame.android.core.reporting.event.ParamEncoder {
}
