package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stands in for the Audience Network SDK's InterstitialAd in this app's build. There is no ad
 * network here: every load reports an error on the main thread, and no ad is ever loaded, unless a
 * test sets fill. Then loads succeed, and show counts the ad in shown and reports it displayed and,
 * as the user closes it, dismissed.
 */
public class InterstitialAd implements Ad {
    public static boolean fill;
    public static int shown;
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                loaded = fill;
                if (loaded) {
                    listener.onAdLoaded(this);
                } else {
                    listener.onError(this, AdError.NETWORK_ERROR);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        shown++;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                // Displayed and dismissed arrive together in one post with nothing on screen,
                // whereas the SDK reports dismissal only when the user closes the ad.
                listener.onInterstitialDisplayed(this);
                listener.onInterstitialDismissed(this);
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
