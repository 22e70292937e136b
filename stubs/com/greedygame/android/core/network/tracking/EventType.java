package com.greedygame.android.core.network.tracking;

/** Stands in for the GreedyGame SDK's EventType (the other API version's package) in this app's build. */
public enum EventType { UII_CLICK }
