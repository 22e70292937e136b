package com.facebook.ads;

/** Stands in for the Audience Network SDK's AdListener in this app's build. */
public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
