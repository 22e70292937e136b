package com.greedygame.android.core.sdk.checks;

/**
 * Stands in for the GreedyGame SDK's SdkChecker in this app's build: the AdMob stand-in is present
 * unless a test sets admobAvailable to false.
 */
public class SdkChecker {
    public static boolean admobAvailable = true;

    public static boolean isAdmobAvailable() {
        return admobAvailable;
    }
}
