package com.greedygame.android.core.data.constants;

/** Stands in for the GreedyGame SDK's EventType in this app's build. */
public enum EventType { UII_CLICK, AD_TYPE_KEY }
