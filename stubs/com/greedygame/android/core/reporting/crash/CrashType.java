package com.greedygame.android.core.reporting.crash;

/** Stands in for the GreedyGame SDK's CrashType in this app's build. */
public enum CrashType {
}
