package com.greedygame.android.core.sdk.checks;

/** Stands in for the GreedyGame SDK's SdkChecker in this app's build: the AdMob stand-in is present. */
public class SdkChecker {
    public static boolean isAdmobAvailable() {
        return true;
    }
}
