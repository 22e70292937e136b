package com.greedygame.android.core.reporting.crash;

/** Stands in for the GreedyGame SDK's CrashType in this app's build (one type: the app names none). */
public enum CrashType { CRASH }
