package com.google.android.gms.ads;

/** Stands in for the Google Mobile Ads SDK's AdRequest in this app's build. */
public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
