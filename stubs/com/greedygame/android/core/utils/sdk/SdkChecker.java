package com.greedygame.android.core.utils.sdk;

/** Stands in for the GreedyGame SDK's SdkChecker in this app's build: the Facebook stand-in is present. */
public class SdkChecker {
    public static boolean isFacebookAvailable() {
        return true;
    }
}
