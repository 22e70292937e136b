package com.greedygame.android.core.mediation;

/**
 * Stands in for the GreedyGame SDK's MediationCallback in this app's build: the host's side of an
 * adapter, told each thing the adapter reports ("ready", "failed: <reason>", "clicked", ...).
 */
public interface MediationCallback {
    void onReport(String report);
}
