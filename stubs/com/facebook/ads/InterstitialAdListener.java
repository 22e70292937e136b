package com.facebook.ads;

/** Stands in for the Audience Network SDK's InterstitialAdListener in this app's build. */
public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
