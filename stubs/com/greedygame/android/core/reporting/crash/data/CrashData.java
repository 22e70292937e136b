package com.greedygame.android.core.reporting.crash.data;

/** Stands in for the GreedyGame SDK's CrashData in this app's build. */
public class CrashData {
}
