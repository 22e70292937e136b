package com.greedygame.android.core.request;

/** Stands in for the GreedyGame SDK's AdRequest in this app's build. */
public class AdRequest {
}
