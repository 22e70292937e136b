package com.google.android.gms.ads.formats;

import android.net.Uri;

/** Stands in for the Google Mobile Ads SDK's NativeAd in this app's build. */
public abstract class NativeAd {
    public abstract static class Image {
        public abstract Uri getUri();
    }
}
