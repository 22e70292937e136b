package com.startapp.android.publish.adsCommon;

import android.content.Context;

/** Stands in for the StartApp SDK's StartAppAd in this app's build; it shows no ad, and counts the calls in shown. */
public class StartAppAd {
    public static int shown;

    public static void showAd(Context context) {
        shown++;
    }
}
