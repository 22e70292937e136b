package com.google.android.gms.ads;

import android.content.Context;

/** Stands in for the Google Mobile Ads SDK's MobileAds in this app's build. */
public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
