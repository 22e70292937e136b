package com.facebook;

import android.content.Context;

/** Stands in for the Facebook SDK's FacebookSdk in this app's build (the SDK is not served here). */
public final class FacebookSdk {
    /**
     * Does nothing, unlike the SDK, which sets itself up here.
     */
    public static synchronized void sdkInitialize(Context applicationContext) {
    }
}
