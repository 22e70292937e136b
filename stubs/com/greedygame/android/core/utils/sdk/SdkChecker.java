package com.greedygame.android.core.utils.sdk;

/**
 * Stands in for the GreedyGame SDK's SdkChecker in this app's build: the Facebook stand-in is
 * present unless a test sets facebookAvailable to false.
 */
public class SdkChecker {
    public static boolean facebookAvailable = true;

    public static boolean isFacebookAvailable() {
        return facebookAvailable;
    }
}
