package com.greedygame.android.core.mediation;

/** Stands in for the GreedyGame SDK's AssetLoadable in this app's build. */
public interface AssetLoadable {
}
