package com.google.android.gms.ads;

/** Stands in for the Google Mobile Ads SDK's VideoController in this app's build: no video. */
public final class VideoController {
    public boolean hasVideoContent() {
        return false;
    }
}
