package com.greedygame.android.core.mediation;

/** Stands in for the GreedyGame SDK's MediationCallback in this app's build. */
public interface MediationCallback {
}
