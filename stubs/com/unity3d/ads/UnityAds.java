package com.unity3d.ads;

import android.app.Activity;

/**
 * Stands in for the Unity Ads SDK's UnityAds in this app's build. There is no ad network here: no
 * ad is ready unless a test sets ready, and show displays nothing; it keeps the activity it was
 * given.
 */
public final class UnityAds {
    public static boolean ready;
    public static Activity shownOn;

    public static boolean isReady() {
        return ready;
    }

    public static void show(Activity activity) {
        shownOn = activity;
    }
}
